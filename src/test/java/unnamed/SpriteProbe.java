package unnamed;

import java.util.concurrent.Callable;

/** Runs inside the MIDlet class loader: steps sprite "T" and writes frame index, H = hit part, L = last frame. */
public class SpriteProbe implements Callable {

    public Object call() {
        SpriteAnimator animator = new SpriteAnimator("T");
        StringBuffer trace = new StringBuffer();
        // The last-frame test comes first, so a last frame that also has a hit part still shows L.
        for (int i = 0; i < 5; i++) {
            trace.append(i == 0 ? "" : " ").append(animator.frameIndex)
                    .append(animator.isLastFrame() ? "L" : animator.hasHitPart() ? "H" : "-");
            animator.advanceFrame();
        }
        return trace.toString();
    }
}
