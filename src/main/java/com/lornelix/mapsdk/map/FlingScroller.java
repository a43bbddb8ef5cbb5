/*
 * Moves one animated axis per step. Inside bounds, friction slows the velocity; past a bound, a
 * damped spring pulls it back.
 */
package com.lornelix.mapsdk.map;

class FlingScroller extends AnimatedAxis {

    private float friction;
    private float stiffness;
    private float damping;


    public void setFriction(float friction) {
        this.friction = friction;
    }

    public void setSpring(float stiffness, float damping) {
        this.stiffness = stiffness;
        // Damping becomes 2·damping·√stiffness, so passing 1 gives critical damping for unit mass,
        // with no oscillation.
        this.damping = 2 * damping * (float) Math.sqrt(stiffness);
    }

    private float computeAcceleration() {
        float overflow = getBoundsOverflow();
        return overflow != 0 ?  overflow * stiffness - velocity * damping :
                -friction * velocity;
    }

    @Override
    protected void applyStep(int deltaTime) {
        float dt = deltaTime / 1000.f;
        float acc = computeAcceleration();
        position += velocity * dt + 0.5f * acc * dt * dt;
        velocity += acc * dt;
    }
}
