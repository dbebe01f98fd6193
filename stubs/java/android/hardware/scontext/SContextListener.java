// Stand-in for Samsung's android.hardware.scontext.SContextListener (not in Android itself).
package android.hardware.scontext;

public interface SContextListener {
    void onSContextChanged(SContextEvent event);
}
