/*
 * Keeps a component from shrinking below a recorded size. After each resize, width and height are
 * raised to the floor separately: against a 100 by 200 floor, 50 by 300 becomes 100 by 300, and a
 * second resize event then changes nothing.
 */
package tc2.standalone;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class MinSizeAdapter extends ComponentAdapter {

        final Dimension minSize;
        final Component target;

        MinSizeAdapter(Dimension size, Component t) {
            minSize = size;
            target = t;
        }

        public void componentResized(ComponentEvent e) {
            int w = minSize.width;
            int h = minSize.height;

            int width = target.getWidth();
            int height = target.getHeight();
            target.setSize(
                (width < w)
                    ? w : width
                , (height < h)
                    ? h : height);
        }
    }
