package com.tellalin.sdk.orientation;

/**
 * Angle bounds, in degrees 0..360, within which DeviceOrientation counts the device as held facing
 * the user. Each pair is checked as the shorter arc between its two bounds, so a pair such as
 * 315 and 45 covers the arc through 0.
 * <p>
 * "Angle" is atan2(-x, -z) and "tilt" atan2(-y, -z) of the accelerometer reading, mapped to
 * 0..360. Upright in portrait the tilt is 270 (90 upside down), upright in landscape the angle is
 * 270 (90 in reverse landscape); the sideways axis reads about 180 while the screen faces up and
 * about 0 while it faces down, which is the "flipped" case (negative z).
 * Every range allows 70 degrees of lean either side of upright and 45 degrees of roll.
 */
public class AngleRanges {

    // Landscape (display rotation 1): lean on the angle, roll on the tilt.
    public double getLandscapeAngleMin() {
        // 270 ± 70: upright landscape reads 270 on the angle, so 200..340 allows 70 degrees of
        // lean either way.
        return 200;
    }

    public double getLandscapeAngleMax() {
        return 340;
    }

    public double getLandscapeTiltMin() {
        // 180 ± 45 of roll while the screen faces up.
        return 135;
    }

    public double getLandscapeTiltMax() {
        return 225;
    }

    public double getLandscapeFlippedTiltMin() {
        // 0 ± 45, used when z is negative. The shorter arc between 315 and 45 runs through 0,
        // covering 315..360 and 0..45.
        return 315;
    }

    public double getLandscapeFlippedTiltMax() {
        return 45;
    }

    // Reverse landscape (display rotation 3).
    public double getReverseLandscapeAngleMin() {
        // 90 ± 70, the mirror of landscape.
        return 20;
    }

    public double getReverseLandscapeAngleMax() {
        return 160;
    }

    public double getReverseLandscapeTiltMin() {
        return 135;
    }

    public double getReverseLandscapeTiltMax() {
        return 225;
    }

    public double getReverseLandscapeFlippedTiltMin() {
        return 315;
    }

    public double getReverseLandscapeFlippedTiltMax() {
        return 45;
    }

    // Portrait (display rotation 0): lean on the tilt, roll on the angle.
    public double getPortraitTiltMin() {
        // 270 ± 70 on the tilt, for upright portrait.
        return 200;
    }

    public double getPortraitTiltMax() {
        return 340;
    }

    public double getPortraitAngleMin() {
        return 135;
    }

    public double getPortraitAngleMax() {
        return 225;
    }

    public double getPortraitFlippedAngleMin() {
        return 315;
    }

    public double getPortraitFlippedAngleMax() {
        return 45;
    }

    // Reverse portrait (display rotation 2).
    public double getReversePortraitTiltMin() {
        // 90 ± 70 on the tilt, for portrait held upside down.
        return 20;
    }

    public double getReversePortraitTiltMax() {
        return 160;
    }

    public double getReversePortraitAngleMin() {
        return 135;
    }

    public double getReversePortraitAngleMax() {
        return 225;
    }

    public double getReversePortraitFlippedAngleMin() {
        return 315;
    }

    public double getReversePortraitFlippedAngleMax() {
        return 45;
    }
}
