/*
 * Particles are created and moved only inside the overlay's onDraw, from the uptime elapsed since
 * emit, so nothing appears or advances unless the overlay is redrawn. Unlike leonids, the stub
 * does not drive them from a timer or animator of its own. Each frame first catches up on the
 * count due: at 20 per second, 250 ms in gives 250 * 20 / 1000 = 5 particles emitted in total.
 * Particles are added only while fewer than maxParticles are alive, and each one's position is
 * worked out afresh from its birth time.
 */
package com.plattysoft.leonids;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Stand-in for the leonids particle library (not served): an overlay on the activity's content that
 * emits the drawable from the emitter's centre and moves each particle with the set ranges of
 * scale, speed, angle, rotation and acceleration, fading it out at the end of its life.
 */
public class ParticleSystem {

    private final Activity activity;
    private final int maxParticles;
    private final Bitmap bitmap;
    private final long timeToLive;
    private final Random random = new Random();
    private float minScale = 1, maxScale = 1;
    private float minSpeed, maxSpeed;
    private int minAngle, maxAngle;
    private float minRotationSpeed, maxRotationSpeed;
    private float minAcceleration, maxAcceleration;
    private int minAccelerationAngle, maxAccelerationAngle;
    private long fadeOutDuration;
    private Interpolator fadeOutInterpolator;

    public ParticleSystem(Activity activity, int maxParticles, int drawableResId, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.bitmap = BitmapFactory.decodeResource(activity.getResources(), drawableResId);
        this.timeToLive = timeToLive;
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        this.minScale = minScale;
        this.maxScale = maxScale;
        return this;
    }

    /**
     * Speeds in pixels per millisecond, angles in degrees.
     */
    public ParticleSystem setSpeedModuleAndAngleRange(float minSpeed, float maxSpeed, int minAngle, int maxAngle) {
        this.minSpeed = minSpeed;
        this.maxSpeed = maxSpeed;
        this.minAngle = minAngle;
        this.maxAngle = maxAngle;
        return this;
    }

    /**
     * Degrees per second.
     */
    public ParticleSystem setRotationSpeedRange(float minRotationSpeed, float maxRotationSpeed) {
        this.minRotationSpeed = minRotationSpeed;
        this.maxRotationSpeed = maxRotationSpeed;
        return this;
    }

    public ParticleSystem setAccelerationModuleAndAndAngleRange(float minAcceleration, float maxAcceleration, int minAngle, int maxAngle) {
        this.minAcceleration = minAcceleration;
        this.maxAcceleration = maxAcceleration;
        this.minAccelerationAngle = minAngle;
        this.maxAccelerationAngle = maxAngle;
        return this;
    }

    public ParticleSystem setFadeOut(long duration, Interpolator interpolator) {
        this.fadeOutDuration = duration;
        this.fadeOutInterpolator = interpolator;
        return this;
    }

    /**
     * Emits particlesPerSecond for emittingTime milliseconds; with removeWhenDone the overlay goes
     * once the last particle has died.
     */
    public void emit(View emitter, int particlesPerSecond, int emittingTime, boolean removeWhenDone) {
        int[] location = new int[2];
        emitter.getLocationInWindow(location);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        int[] contentLocation = new int[2];
        content.getLocationInWindow(contentLocation);
        float x = location[0] - contentLocation[0] + emitter.getWidth() / 2f;
        float y = location[1] - contentLocation[1] + emitter.getHeight() / 2f;
        content.addView(new Overlay(activity, x, y, particlesPerSecond, emittingTime, removeWhenDone),
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private float between(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }

    private class Particle {
        final long born = SystemClock.uptimeMillis();
        final float scale = between(minScale, maxScale);
        final float speed = between(minSpeed, maxSpeed);
        final double angle = Math.toRadians(between(minAngle, maxAngle));
        final float rotationSpeed = between(minRotationSpeed, maxRotationSpeed);
        final float acceleration = between(minAcceleration, maxAcceleration);
        final double accelerationAngle = Math.toRadians(between(minAccelerationAngle, maxAccelerationAngle));
    }

    private class Overlay extends View {
        private final float x, y;
        private final int perSecond;
        private final long start = SystemClock.uptimeMillis();
        private final long emittingTime;
        private final boolean removeWhenDone;
        private final List<Particle> particles = new ArrayList<Particle>();
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private int emitted;

        Overlay(Context context, float x, float y, int perSecond, long emittingTime, boolean removeWhenDone) {
            super(context);
            this.x = x;
            this.y = y;
            this.perSecond = perSecond;
            this.emittingTime = emittingTime;
            this.removeWhenDone = removeWhenDone;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            long now = SystemClock.uptimeMillis();
            long due = Math.min(now, start + emittingTime) - start;
            while (emitted < due * perSecond / 1000) {
                emitted++;
                if (particles.size() < maxParticles) {
                    particles.add(new Particle());
                }
            }
            for (int i = particles.size() - 1; i >= 0; i--) {
                Particle p = particles.get(i);
                long t = now - p.born;
                if (t > timeToLive) {
                    particles.remove(i);
                    continue;
                }
                float px = (float) (x + p.speed * t * Math.cos(p.angle) + p.acceleration * t * t * Math.cos(p.accelerationAngle) / 2);
                float py = (float) (y + p.speed * t * Math.sin(p.angle) + p.acceleration * t * t * Math.sin(p.accelerationAngle) / 2);
                long fadeStart = timeToLive - fadeOutDuration;
                float alpha = t < fadeStart || fadeOutDuration == 0 ? 1 : 1 - fadeOutInterpolator.getInterpolation((t - fadeStart) / (float) fadeOutDuration);
                paint.setAlpha((int) (255 * alpha));
                canvas.save();
                canvas.translate(px, py);
                canvas.rotate(p.rotationSpeed * t / 1000f);
                canvas.scale(p.scale, p.scale);
                canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, paint);
                canvas.restore();
            }
            if (now < start + emittingTime || !particles.isEmpty()) {
                postInvalidateOnAnimation();
            } else if (removeWhenDone) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        ((ViewGroup) getParent()).removeView(Overlay.this);
                    }
                });
            }
        }
    }
}
