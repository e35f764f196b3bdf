package tc2.standalone;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * After each resize, caps the target's height at maxSize's height and leaves the width alone; for
 * example, a cap of 400 turns 500 into 400.
 */
final class MaxSizeAdapter4 extends ComponentAdapter {

        final Dimension maxSize;
        final Component target;

        MaxSizeAdapter4(Dimension size, Component t) {
            maxSize = size;
            target = t;
        }

        public void componentResized(ComponentEvent e) {

            int h = Double.valueOf(maxSize.getHeight()).intValue();

            int x = target.getWidth();
            int y = target.getHeight();

            target.setSize(x, (y > h)
                    ? h : y);
        }
    }
