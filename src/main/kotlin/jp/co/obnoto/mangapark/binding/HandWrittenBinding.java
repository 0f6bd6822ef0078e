/*
 * Base class that lets plain findViewById bindings pass as a ViewDataBinding: it registers the
 * root with the data-binding runtime and makes every binding hook a no-op, so only the subclass
 * constructors' lookups do work.
 */
package jp.co.obnoto.mangapark.binding;

import android.view.View;
import androidx.databinding.ViewDataBinding;

/**
 * Base of the hand-written bindings (there is no data-binding compiler here): the layout's views
 * are looked up by the subclass, and there are no observed fields to bind.
 */
public abstract class HandWrittenBinding extends ViewDataBinding {
    protected HandWrittenBinding(Object bindingComponent, View root) {
        // The 0 is the count of observed local fields, matching onFieldChange, which never reports
        // a change.
        super(bindingComponent, root, 0);
        // Tags the root with this binding so DataBindingUtil.getBinding(root) can return it later.
        setRootTag(root);
    }

    /**
     * Returning false reports that no variable is accepted, so nothing is ever stored.
     */
    @Override public boolean setVariable(int variableId, Object value) { return false; }
    @Override protected void executeBindings() {}
    @Override public void invalidateAll() {}
    @Override public boolean hasPendingBindings() { return false; }
    @Override protected boolean onFieldChange(int localFieldId, Object object, int fieldId) { return false; }
}
