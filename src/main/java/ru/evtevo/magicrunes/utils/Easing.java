/*
 * Computes eased animation values from elapsed time, a start value, a change amount and a
 * duration, using overshooting Back curves and piecewise-parabolic Bounce curves. Each result is
 * start plus end times a curve value, so end acts as the total change rather than the final value:
 * at time equal to duration an ease-in returns start + end. Back methods without an overshoot
 * argument use 1.70158.
 */
package ru.evtevo.magicrunes.utils;

/**
 * Easing equations.
 */
public class Easing {

	/**
	 * Back easing functions (overshooting cubic easing: (s+1)*t^3 - s*t^2).
	 */
	static public class Back {

		static public float easeIn (float time, float start, float end, float duration) {
			float overshoot = 1.70158f;
			time /= duration;
			// Example with time 0.5, duration 1, start 0, end 100: 100 * 0.25 * (2.70158 * 0.5 -
			// 1.70158) gives about -8.77, a dip below start before the curve rises.
			return end * time * time * ((overshoot + 1) * time - overshoot) + start;
		}

		static public float easeIn (float time, float start, float end, float duration, float overshoot) {
			time /= duration;
			return end * time * time * ((overshoot + 1) * time - overshoot) + start;
		}

		static public double easeOut (double time, float start, float end, double duration) {
			float overshoot = 1.70158f;
			// Shifting time to run from -1 to 0 mirrors the ease-in, so the value overshoots past
			// start + end before settling there.
			time = time / duration - 1;
			return end * ((time) * time * ((overshoot + 1) * time + overshoot) + 1) + start;
		}

		static public float easeOut (float time, float start, float end, float duration, float overshoot) {
			time = time / duration - 1;
			return end * ((time) * time * ((overshoot + 1) * time + overshoot) + 1) + start;
		}

		static public float easeInOut (float time, float start, float end, float duration) {
			float overshoot = 1.70158f;
			// Time is scaled against half the duration: values below 1 take the ease-in half, the
			// rest, shifted down by 2, the ease-out half; overshoot is multiplied by 1.525 in
			// both.
			time /= duration / 2;
			if (time < 1) {
				overshoot *= 1.525f;
				return end / 2f * (time * time * ((overshoot + 1) * time - overshoot)) + start;
			}
			time -= 2;
			overshoot *= 1.525f;
			return end / 2f * (time * time * ((overshoot + 1) * time + overshoot) + 2) + start;
		}

		static public float easeInOut (float time, float start, float end, float duration, float overshoot) {
			time /= duration / 2;
			if (time < 1) {
				overshoot *= 1.525f;
				return end / 2f * (time * time * ((overshoot + 1) * time - overshoot)) + start;
			}
			time -= 2;
			overshoot *= 1.525f;
			return end / 2f * (time * time * ((overshoot + 1) * time + overshoot) + 2) + start;
		}
	}

	/**
	 * Bounce easing functions (exponentially decaying parabolic bounce).
	 */
	static public class Bounce {

		static public float easeIn (float time, float start, float end, float duration) {
			// Runs easeOut backwards in time and flips it, so the bounces come at the start.
			return end - Easing.Bounce.easeOut(duration - time, 0, end, duration) + start;
		}

		static public float easeOut (float time, float start, float end, float duration) {
			// Four parabolic pieces split at 1/2.75, 2/2.75 and 2.5/2.75; at time = duration the
			// last gives 7.5625 * (1 - 2.625/2.75)^2 + 0.984375 = 1, returning start + end.
			if ((time /= duration) < (1 / 2.75f)) {
				return end * (7.5625f * time * time) + start;
			} else if (time < (2 / 2.75f)) {
				return end * (7.5625f * (time -= (1.5f / 2.75f)) * time + .75f) + start;
			} else if (time < (2.5 / 2.75)) {
				return end * (7.5625f * (time -= (2.25f / 2.75f)) * time + .9375f) + start;
			} else {
				return end * (7.5625f * (time -= (2.625f / 2.75f)) * time + .984375f) + start;
			}
		}

		static public float easeInOut (float time, float start, float end, float duration) {
			if (time < duration / 2) {
				// Each half runs at double speed with half the change, the second half offset by
				// end / 2.
				return Easing.Bounce.easeIn(time * 2, 0, end, duration) * .5f + start;
			} else {
				return Easing.Bounce.easeOut(time * 2 - duration, 0, end, duration) * .5f + end * .5f + start;
			}
		}
	}

	public Easing () {
	}

}
