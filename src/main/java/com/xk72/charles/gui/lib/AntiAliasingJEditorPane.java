/*
 * Editor pane that reads the toolkit's "awt.font.desktophints" property and applies those
 * rendering hints to the Graphics2D before the normal painting runs.
 */
package com.xk72.charles.gui.lib;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import javax.swing.JEditorPane;

public class AntiAliasingJEditorPane extends JEditorPane {

  public AntiAliasingJEditorPane() {
  }

  public AntiAliasingJEditorPane(String type, String text) {
    super(type, text);
  }

  public AntiAliasingJEditorPane(String url) throws IOException {
    super(url);
  }

  public AntiAliasingJEditorPane(URL initialPage) throws IOException {
    super(initialPage);
  }
  
  @Override
  protected void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D)g;
    
    // The hints must be set before super.paintComponent, because the text is drawn during that
    // call.
    applyDesktopHints(g2);
    
    super.paintComponent(g);
  }

  private static void applyDesktopHints(Graphics2D g2) {
    Map<?, ?> desktopHints = (Map<?, ?>)Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
    // the platform may not provide any desktop font hints
    if(desktopHints == null) {
      return;
    }
    // Each key is cast to RenderingHints.Key, and each hint stays on this Graphics for the rest of
    // the paint.
    for(Object o : desktopHints.keySet()) {
      g2.setRenderingHint((RenderingHints.Key)o, desktopHints.get(o));
    }
  }
  
}
