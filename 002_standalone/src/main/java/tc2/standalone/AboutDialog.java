/*
 * Shows a modal message box with one label and an OK button, owned by the given frame. All of the
 * work happens in the constructor. Because the dialog is modal, the setVisible(true) call at its
 * end blocks until OK or the close box dismisses it.
 */
package tc2.standalone;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutDialog extends JDialog implements ActionListener {
    public AboutDialog(final JFrame main, final String title, final String msg) {
	super(main, title, true);
	if (main != null) {
	    final Dimension parentSize = main.getSize();
	    final Point p = main.getLocation();
	    // Offsets the top-left corner by a quarter of the parent's size. For example, a parent at
	    // (100, 50) sized 800×600 puts the dialog at (300, 200).
	    setLocation(p.x + parentSize.width / 4, p.y + parentSize.height / 4);
	}
	final JPanel messagePane = new JPanel();
	messagePane.add(new JLabel(msg));
	getContentPane().add(messagePane);
	final JPanel buttonPane = new JPanel();
	final JButton button = new JButton("OK");
	buttonPane.add(button);
	button.addActionListener(this);
	getContentPane().add(buttonPane, BorderLayout.SOUTH);
	setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	pack();
	// Replaces the packed size with a fixed 300×100.
	setSize(300, 100);
	setVisible(true);
    }

    public void actionPerformed(final ActionEvent e) {
	// Runs when OK is pressed: it hides and disposes the dialog, which lets the blocked
	// constructor return.
	setVisible(false);
	dispose();
    }

    public static void main(final String[] args) {
	new AboutDialog(new JFrame(), "title", "message");
    }

}
