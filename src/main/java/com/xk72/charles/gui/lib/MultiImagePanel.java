/*
 * Paints a vertical stack of images, each under a label giving its pixel size, and reports a
 * preferred size tall and wide enough for the whole stack.
 */
package com.xk72.charles.gui.lib;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.UIManager;

public class MultiImagePanel extends JPanel {
	private static final int SPACING = 10;
	
	private List<? extends Image> images;
	private final Font font;
	
	public MultiImagePanel() {
		super();
		setBackground(Color.white);
		font = UIManager.getDefaults().getFont("Label.font");
	}
	
	@Override
	public void paint(Graphics g) {
		super.paint(g);		
		if (images == null) return;
		
		g.setFont(font);
		
		int top = 0;
		int hei;
		for (Image img : images) {
			int wid = img.getWidth(null);
			hei = img.getHeight(null);
			// An image whose size is not yet known reports -1 for that dimension and gets no
			// label.
			if (wid >= 0 && hei >= 0) {
				String label = wid + " x " + hei;
				g.drawString(label, 0, top + font.getSize() + 3);												
			}
			g.drawImage(img, 0, top + font.getSize() + SPACING, this);
			// Each entry adds the font size and two spacings to the image height: a 100-high image
			// with a 12-point font advances top by 132.
			top += hei + SPACING + font.getSize() + SPACING;
		}
	}
	
	public boolean hasImages() {
		return images != null && !images.isEmpty();
	}
	
	public void setImages(List<? extends Image> images) {
		this.images = images;
		repaint();
	}
	
	public void clearImages() {
		images = null;
		repaint();
	}
		
	@Override
	public Dimension getPreferredSize() {
		if (images == null)
			return super.getPreferredSize();
			
		int totalHei = 0;
		int maxWid = 0;
		for (Image img : images) {
			// Uses the same per-image step as paint, so the preferred height matches what is
			// drawn.
			totalHei += img.getHeight(null)+SPACING+font.getSize()+SPACING;
			maxWid = Math.max(maxWid, img.getWidth(null));
		}
		return new Dimension(maxWid, totalHei);
	}
}
