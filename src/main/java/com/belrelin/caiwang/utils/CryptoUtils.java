/*
 * Offers a single static method that returns null for every input. The private constructor
 * prevents instances.
 */
package com.belrelin.caiwang.utils;

/**
 * 模型密钥解密。服务器下发的密钥对读者隐藏，这里不提供解码：
 * 总是返回null，调用方随即改用默认模型客户端。
 */
public class CryptoUtils {

    private CryptoUtils() {}

    /** 不解码，返回null */
    public static String decrypt(String encrypted) {
        return null;
    }
}
