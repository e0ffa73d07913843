package com.valbelix.inventoryworkspace;

/** Pure helpers for card position checks and drag autoscroll. */
public final class CardInteraction {
    private CardInteraction(){}

    /** True only when the position is strictly greater than the boundary. */
    public static boolean after(float position, float boundary){return position>boundary;}

    /**
     * Produces a bounded autoscroll step for a drag near the top or bottom edge.
     * The edge bands never exceed one third of the height.
     */
    public static int edgeStep(float y,int height,float density){
        // Non-positive sizes and positions outside 0..height never scroll.
        if(height<=0||density<=0f||y<0f||y>height)return 0;
        // Example: height 600 and density 2 give band 144 and speed 28, so y 0 steps -28 and y 72
        // steps -14.
        float band=Math.min(height/3f,72f*density);
        float speed=density*14f;
        if(y<band)return-(int)Math.ceil(speed*(band-y)/band);
        if(y>height-band)return(int)Math.ceil(speed*(y-height+band)/band);
        return 0;
    }
}
