// Stand-in for the host platform (kd.bos): hears hyperlink clicks in a grid.
package kd.bos.form.events;

public interface HyperLinkClickListener extends java.util.EventListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
