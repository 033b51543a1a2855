/*
 * Keeps at most one OnBackInstance in field f, built from scope d, handler e and this object, and
 * drives it from the overridden callbacks. d() drops a stored instance whose d() returns false,
 * creates one if none remains, then calls b() and f(false). e() forwards each event through the
 * instance's e() to the channels helper. c() and f() call a() on the stored instance.
 */
package androidx.activity.compose;

import androidx.activity.b_2;
import androidx.activity.t_2;

import kotlin.jvm.functions.Function2;

import z3.E_2;

final class a_2 extends t_2 {
    private E_2 d;
    private Function2 e;
    private OnBackInstance f;

    public a_2(boolean enabled, E_2 scope, Function2 handler) {
        super(enabled);
        this.d = scope;
        this.e = handler;
    }

    @Override
    public void c() {
        super.c();
        OnBackInstance instance = this.f;
        if (instance != null) {
            instance.a();
        }
        OnBackInstance current = this.f;
        if (current != null) {
            current.f(false);
        }
    }

    @Override
    public void d() {
        OnBackInstance previous = this.f;
        if (previous != null && !previous.d()) {
            previous.a();
            // Clearing f lets the null check below build a fresh instance.
            this.f = null;
        }
        if (this.f == null) {
            this.f = new OnBackInstance(this.d, false, this.e, this);
        }
        OnBackInstance started = this.f;
        if (started != null) {
            started.b();
        }
        OnBackInstance current = this.f;
        if (current != null) {
            current.f(false);
        }
    }

    @Override
    public void e(b_2 backEvent) {
        super.e(backEvent);
        OnBackInstance instance = this.f;
        if (instance != null) {
            kotlinx.coroutines.channels.a_2.b(instance.e(backEvent));
        }
    }

    @Override
    public void f(b_2 backEvent) {
        super.f(backEvent);
        OnBackInstance instance = this.f;
        if (instance != null) {
            instance.a();
        }
        // A new instance with its flag set to true replaces the old one only when g() returns
        // true; otherwise the old one stays stored.
        if (g()) {
            this.f = new OnBackInstance(this.d, true, this.e, this);
        }
    }

    /**
     * Each OnBackInstance receives e at construction, so only instances created after this call
     * see the new handler.
     */
    public final void l(Function2 value) {
        this.e = value;
    }

    /**
     * Calls a() on the stored instance only when switching to false while g() is still true; the
     * new state always reaches j().
     */
    public final void m(boolean enabledState) {
        if (!enabledState && g()) {
            OnBackInstance instance = this.f;
            if (instance != null) {
                instance.a();
            }
        }
        j(enabledState);
    }

    public final void n(E_2 value) {
        this.d = value;
    }
}
