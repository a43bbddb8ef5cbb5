/*
 * Tracks one animated coordinate as a position and velocity with optional bounds. A subclass
 * supplies the motion rule in applyStep, and update feeds it the capped milliseconds elapsed since
 * the previous reset or update. Callers reset with a start time, then call update with later times
 * and poll isSettled and getPosition.
 */
package com.lornelix.mapsdk.map;

abstract class AnimatedAxis {

   private static final int MAX_STEP = 50; // Max 50ms timestep when settling.

   protected float position;
   protected float velocity;
   protected float upperBound = Float.MAX_VALUE;
   protected float lowerBound = -Float.MAX_VALUE;
   protected long lastTime = 0;

   public void reset(float position, float velocity, long time) {
      this.velocity = velocity;
      this.position = position;
      lastTime = time;
   }

   public float getPosition() {
	   return position;
   }
   
   public float getVelocity() {
	   return velocity;
   }
   
   public boolean isSettled(float velocityThreshold, float positionThreshold) {
      final boolean velocitySettled = Math.abs(velocity) < velocityThreshold;
      // Position counts as settled while it is within positionThreshold of the bounds. With
      // upperBound 1.0 and a threshold of 0.01, a position of 1.005 still passes, because 0.995 is
      // below 1.0.
      final boolean positionSettled = position - positionThreshold < upperBound
                            && position + positionThreshold > lowerBound;
      return velocitySettled && positionSettled;
   }

   public void setUpperBound(float upperBound) {
      this.upperBound = upperBound;
   }

   public void setLowerBound(float lowerBound) {
      this.lowerBound = lowerBound;
   }

   public void update(long time) {
      final int step = (int) (time - lastTime);
      // A gap longer than MAX_STEP, such as 200 ms after a stall, advances the subclass by only 50
      // ms, so one late frame cannot make a large jump.
      final int timeSteps = step <= MAX_STEP ? step : MAX_STEP;
      applyStep(timeSteps);
      lastTime = time;
   }

   /**
    * Returns the signed distance back into bounds. Position 1.2 with upperBound 1.0 gives -0.2,
    * and any position inside the bounds gives 0.
    */
   protected float getBoundsOverflow() {
      float overflow = 0;
      if (position > upperBound) {
         overflow = upperBound - position;
      } else if (position < lowerBound) {
         overflow = lowerBound - position;
      }
      return overflow;
   }

   protected abstract void applyStep(int timeSteps);
}
