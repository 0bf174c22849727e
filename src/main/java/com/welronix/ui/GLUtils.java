package com.welronix.ui;

import android.opengl.Matrix;

/**
 * gluProject and gluUnProject for column-major 4x4 matrices. Window coordinates have y up.
 */
public class GLUtils {
	/** Writes the window coordinates of the point to out[0..2]; false if it cannot be projected. */
	public static boolean gluProject(float objX, float objY, float objZ, float[] modelView, float[] projection, int[] viewport, float[] out) {
		float[] m = new float[16];
		multiply(projection, modelView, m);
		float[] v = transform(m, objX, objY, objZ, 1);
		if (v[3] == 0)
			return false;
		out[0] = viewport[0] + viewport[2] * (v[0] / v[3] + 1) / 2;
		out[1] = viewport[1] + viewport[3] * (v[1] / v[3] + 1) / 2;
		out[2] = (v[2] / v[3] + 1) / 2;
		return true;
	}

	/** r = a * b, column-major. */
	static void multiply(float[] a, float[] b, float[] r) {
		for (int c = 0; c < 4; c++)
			for (int row = 0; row < 4; row++)
				r[c * 4 + row] = a[row] * b[c * 4] + a[4 + row] * b[c * 4 + 1] + a[8 + row] * b[c * 4 + 2] + a[12 + row] * b[c * 4 + 3];
	}

	static float[] transform(float[] m, float x, float y, float z, float w) {
		float[] r = new float[4];
		for (int row = 0; row < 4; row++)
			r[row] = m[row] * x + m[4 + row] * y + m[8 + row] * z + m[12 + row] * w;
		return r;
	}

	/** Unprojects window points with one precomputed inverse of projection * modelView. */
	public static class Unprojector {
		private final float[] inverse = new float[16];
		private final int[] viewport;

		public Unprojector(float[] modelView, float[] projection, int[] viewport) {
			float[] m = new float[16];
			multiply(projection, modelView, m);
			Matrix.invertM(inverse, 0, m, 0);
			this.viewport = viewport.clone();
		}

		/** winZ 0 is the near plane and 1 the far plane; writes the object point to out[0..2]. */
		public void unproject(float winX, float winY, float winZ, float[] out) {
			float[] v = transform(inverse, 2 * (winX - viewport[0]) / viewport[2] - 1, 2 * (winY - viewport[1]) / viewport[3] - 1, 2 * winZ - 1, 1);
			out[0] = v[0] / v[3];
			out[1] = v[1] / v[3];
			out[2] = v[2] / v[3];
		}

		/**
		 * The point where the ray through the window point meets a plane: the one finite
		 * coordinate of objX, objY, objZ fixes the plane (the others are NEGATIVE_INFINITY).
		 */
		public void unproject(float winX, float winY, float objX, float objY, float objZ, float[] out) {
			float[] near = new float[3], far = new float[3];
			unproject(winX, winY, 0, near);
			unproject(winX, winY, 1, far);
			int k = !Float.isInfinite(objX) ? 0 : !Float.isInfinite(objY) ? 1 : 2;
			float fixed = k == 0 ? objX : k == 1 ? objY : objZ;
			float t = (fixed - near[k]) / (far[k] - near[k]);
			for (int i = 0; i < 3; i++)
				out[i] = near[i] + t * (far[i] - near[i]);
			out[k] = fixed;
		}
	}
}
