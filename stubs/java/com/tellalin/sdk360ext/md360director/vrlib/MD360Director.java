// Stand-in for the 360-degree video renderer library that VrVideoFragment uses: not served here.
// The director (the renderer's camera) holds nothing, since the stand-in draws nothing.
package com.tellalin.sdk360ext.md360director.vrlib;

public class MD360Director {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        public MD360Director build() {
            return new MD360Director();
        }
    }
}
