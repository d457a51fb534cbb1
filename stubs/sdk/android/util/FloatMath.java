/*
 * Replacement for android.util.FloatMath, which GGTextRender calls and which Android removed in
 * API level 23, so the SDK the build compiles against no longer has it.
 */
package android.util;

public class FloatMath {
	public static float ceil(float value) {
		return (float) Math.ceil(value);
	}
}
