/*
 * Wraps a caller-supplied component in a resizable dialog owned by the main frame. It applies
 * DialogPlacement's saved location and tracking, packs, then centres on the owner; the packed()
 * override centres on the owner again.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.DialogPlacement;
import com.xk72.charles.gui.lib.PackAwareJDialog;

import java.awt.Component;

public class InformationJDialog extends PackAwareJDialog {

    public InformationJDialog(String title, boolean modal, Component body) {
        super(CharlesFrame.getMainFrame(), title, modal);

        getContentPane().add(body);

        DialogPlacement.restoreLocation(this);
        DialogPlacement.trackLocation(this);

        setResizable(true);

        pack();
        setLocationRelativeTo(getOwner());
    }

    @Override
    protected void packed() {
        setLocationRelativeTo(getOwner());
    }
}
