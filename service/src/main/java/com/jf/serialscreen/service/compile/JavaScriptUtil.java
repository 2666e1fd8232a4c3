package com.jf.serialscreen.service.compile;

import java.util.List;

import org.mozilla.javascript.Context;

/**
 * Checks page expressions and functions with Rhino. An expression is constants joined by
 * operators: constants[0] op(matchers[0]) constants[1] ... where op comes from the table of the
 * calculateType (0 arithmetic, 1 comparison/logical).
 */
public class JavaScriptUtil {

	private static final String[][] OPERATORS = {
		{ "+", "-", "*", "/", "%" },
		{ "==", "!=", ">", ">=", "<", "<=", "&&", "||" } };

	static String toExpression(int calculateType, List<String> constants, List<Integer> matchers) {
		if (constants.isEmpty() || matchers.size() != constants.size() - 1) {
			throw new IllegalArgumentException("Constants and matchers do not match");
		}
		StringBuilder expression = new StringBuilder("(").append(constants.get(0)).append(")");
		for (int i = 0; i < matchers.size(); i++) {
			expression.append(' ').append(OPERATORS[calculateType][matchers.get(i)])
				.append(" (").append(constants.get(i + 1)).append(")");
		}
		return expression.toString();
	}

	private static Context enter() {
		Context cx = Context.enter();
		cx.setOptimizationLevel(-1);
		cx.setLanguageVersion(Context.VERSION_ES6);
		return cx;
	}

	private static void compile(String source) {
		try (Context cx = enter()) {
			cx.compileString(source, "check", 1, null);
		}
	}

	public static void checkOperateExpression(int calculateType, List<String> constants, List<Integer> matchers) {
		compile(toExpression(calculateType, constants, matchers));
	}

	/**
	 * Whether the expression evaluates to a boolean; a syntax error throws.
	 */
	public static boolean checkBoolExpression(int calculateType, List<String> constants, List<Integer> matchers) {
		String expression = toExpression(calculateType, constants, matchers);
		try (Context cx = enter()) {
			return cx.evaluateString(cx.initSafeStandardObjects(), expression, "check", 1, null) instanceof Boolean;
		}
	}

	/**
	 * Compiles a function declaration or a function body.
	 */
	public static void checkFunction(String function) {
		compile("(function(){\n" + function + "\n})");
	}
}
