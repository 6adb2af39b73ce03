package com.jacob.activeX;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * Stands in for JACOB's com.jacob.activeX.ActiveXComponent, which starts a COM server (here MS Word, a Windows
 * program): only "Word.Application" with the Visible and Documents properties and Quit. Word has no window here, so
 * Visible and Quit change nothing; the documents are handled by {@link Dispatch}.
 */
public class ActiveXComponent extends Dispatch {

    public ActiveXComponent(String progId) {
        super(null);
        if (!"Word.Application".equals(progId)) {
            throw new IllegalArgumentException("Can't get object clsid from progid: " + progId);
        }
    }

    public void setProperty(String name, Variant value) {
    }

    public Variant getProperty(String name) {
        if (!"Documents".equals(name)) {
            throw new IllegalArgumentException("Unknown property: " + name);
        }
        return new Variant(this);
    }

    public Variant invoke(String method, Variant[] args) {
        return new Variant(null);
    }
}
