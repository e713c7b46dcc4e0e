package com.belrelin.caiwang.model;

/** 关注列表中的一项，结构与 FollowerUser 相同 */
public class FollowingUser extends FollowerUser {}
