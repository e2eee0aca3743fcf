package androidx.fragment.app;

import android.view.View;

/**
 * Does nothing when b() returns null; otherwise a(null) on the fragment runs before the manager
 * call that passes its g() result.
 */
public class FragmentManagerImpl$2$1 implements Runnable {

    public final FragmentManagerImpl$2 parent;

    public FragmentManagerImpl$2$1(FragmentManagerImpl$2 fragmentManagerImpl$2) {
        this.parent = fragmentManagerImpl$2;
    }

    @Override
    public void run() {
        if (this.parent.fragment.b() != null) {
            this.parent.fragment.a((View) null);
            FragmentManagerImpl fragmentManagerImpl = this.parent.manager;
            Fragment fragment = this.parent.fragment;
            fragmentManagerImpl.a(fragment, fragment.g(), 0, 0, false);
        }
    }
}
