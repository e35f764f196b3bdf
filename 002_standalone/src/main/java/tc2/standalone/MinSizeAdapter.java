package tc2.standalone;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * After each resize, grows the target back to at least minSize on each axis; for example, a
 * minimum of 300×200 and a size of 250×400 give 300×400.
 */
final class MinSizeAdapter extends ComponentAdapter {

        final Dimension minSize;
        final Component target;

        MinSizeAdapter(Dimension size, Component t) {
            minSize = size;
            target = t;
        }

        public void componentResized(ComponentEvent e) {
            int w = Double.valueOf(minSize.getWidth()).intValue();
            int h = Double.valueOf(minSize.getHeight()).intValue();

            int x = target.getWidth();
            int y = target.getHeight();
            target.setSize(
                (x < w)
                    ? w : x
                , (y < h)
                    ? h : y);
        }
    }
