/*
 * Caps a component's height at the height recorded when the adapter was made. On every resize a
 * taller component is cut back to the cap, while width and shorter heights are left alone.
 */
package tc2.standalone;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class MaxSizeAdapter extends ComponentAdapter {

        final Dimension maxSize;
        final Component target;

        MaxSizeAdapter(Dimension size, Component t) {
            maxSize = size;
            target = t;
        }

        public void componentResized(ComponentEvent e) {

            int h = maxSize.height;

            int width = target.getWidth();
            int height = target.getHeight();

            target.setSize(width, (height > h)
                    ? h : height);
        }
    }
