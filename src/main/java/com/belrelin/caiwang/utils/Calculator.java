/*
 * Evaluates calculator input with a recursive descent parser that shares one cursor, pos, across
 * three levels. parseExpression handles + and -, parseTerm handles ×, ÷ and %, and parseFactor
 * handles numbers, brackets and unary minus. Each level loops left to right, so operators of the
 * same rank group from the left. In "2+3×4", parseTerm returns 2 at '+', and the next parseTerm
 * computes 12, giving 14.
 */
package com.belrelin.caiwang.utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * 计算器表达式求值：数字、小数点、+ - × ÷ %（取余）、括号和负号
 */
public class Calculator {

    private final String expr;
    /**
     * Index of the next unread character, advanced by every parse method.
     */
    private int pos;

    private Calculator(String expr) {
        this.expr = expr;
    }

    /**
     * 计算表达式，返回去掉多余零的结果（可以再作为表达式输入）；表达式不完整时抛出异常
     */
    public static String calculate(String expression) {
        Calculator c = new Calculator(expression.replace(" ", ""));
        BigDecimal value = c.parseExpression();
        // Text left unread, such as a stray ")" or letter after a valid prefix, is rejected here.
        if (c.pos != c.expr.length()) {
            throw new IllegalArgumentException("表达式不完整");
        }
        value = value.stripTrailingZeros();
        // stripTrailingZeros can give scientific form, for example 1E+3 for 1000, so toPlainString
        // writes it back as "1000". Zero is forced to "0" whatever its scale.
        return value.signum() == 0 ? "0" : value.toPlainString();
    }

    // 加减
    private BigDecimal parseExpression() {
        BigDecimal value = parseTerm();
        while (pos < expr.length()) {
            char op = expr.charAt(pos);
            if (op == '+') {
                pos++;
                value = value.add(parseTerm());
            } else if (op == '-') {
                pos++;
                value = value.subtract(parseTerm());
            } else {
                break;
            }
        }
        return value;
    }

    // 乘、除、取余
    private BigDecimal parseTerm() {
        BigDecimal value = parseFactor();
        while (pos < expr.length()) {
            char op = expr.charAt(pos);
            if (op == '×') {
                pos++;
                value = value.multiply(parseFactor());
            } else if (op == '÷') {
                pos++;
                // A non-terminating quotient would throw without a MathContext, so it is rounded
                // to 16 significant digits: 1÷3 gives 0.3333333333333333. Dividing by zero still
                // throws ArithmeticException.
                value = value.divide(parseFactor(), new MathContext(16, RoundingMode.HALF_UP));
            } else if (op == '%') {
                pos++;
                // This is a remainder, not a percentage; its sign follows the left operand, so
                // -7%3 gives -1.
                value = value.remainder(parseFactor());
            } else {
                break;
            }
        }
        return value;
    }

    // 数字、括号、负号
    private BigDecimal parseFactor() {
        // An empty expression, or one ending in an operator such as "5+", reaches this point with
        // no input left.
        if (pos >= expr.length()) {
            throw new IllegalArgumentException("表达式不完整");
        }
        char c = expr.charAt(pos);
        if (c == '-') {
            pos++;
            // Minus binds only to the next factor, so "-2×3" is (-2)×3 and "2×-3" also works. A
            // repeated minus simply negates again.
            return parseFactor().negate();
        }
        if (c == '(') {
            pos++;
            BigDecimal value = parseExpression();
            if (pos >= expr.length() || expr.charAt(pos) != ')') {
                throw new IllegalArgumentException("括号不完整");
            }
            pos++;
            return value;
        }
        int start = pos;
        // Reads a run of digits and dots. A leading '+' or any other character leaves the run
        // empty and is reported as invalid.
        while (pos < expr.length() && (Character.isDigit(expr.charAt(pos)) || expr.charAt(pos) == '.')) {
            pos++;
        }
        if (start == pos) {
            throw new IllegalArgumentException("无效的字符: " + c);
        }
        // A malformed number such as "1.2.3" makes the BigDecimal constructor throw
        // NumberFormatException.
        return new BigDecimal(expr.substring(start, pos));
    }
}
