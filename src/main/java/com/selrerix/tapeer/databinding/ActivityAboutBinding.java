/*
 * Binds the about screen's layout to one string variable, the version, shown in the version text
 * view. The constructor pulls five views out of the inflated tree by slot index and marks
 * everything dirty. Setting the version or invalidating sets bits in a shared dirty-flag word
 * under a lock, then asks for a rebind. The later rebind pass reads and clears those bits and
 * writes the version text only if a relevant bit was set.
 */
package com.selrerix.tapeer.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.selrerix.tapeer.R;

public class ActivityAboutBinding extends ViewDataBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  /**
   * Maps view ids to slots in the bindings array; slots 0 and 1, the root and the version text,
   * are found by tag instead, which is why their tags are reset to null below.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    sViewsWithIds.put(R.id.toolbar, 2);
    sViewsWithIds.put(R.id.name_text, 3);
    sViewsWithIds.put(R.id.emailTextView, 4);
  }
  private String version;
    
  private final CoordinatorLayout coordinatorLayout;
  public final TextView emailTextView;
  public final TextView nameText;
  public final Toolbar toolbar;
  public final TextView versionText;
  /**
   * Starting at -1 sets every bit, so the binding already counts as pending before invalidateAll
   * replaces the value with 0x2.
   */
  private long dirtyFlags = -1;
  
  public ActivityAboutBinding(DataBindingComponent bindingComponent, View root) {
      super(bindingComponent, root, 0);
    final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
    this.emailTextView = (TextView) bindings[4];
    this.coordinatorLayout = (CoordinatorLayout) bindings[0];
    this.coordinatorLayout.setTag(null);
    this.nameText = (TextView) bindings[3];
    this.toolbar = (Toolbar) bindings[2];
    this.versionText = (TextView) bindings[1];
    this.versionText.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        dirtyFlags = 0x2;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (dirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
      boolean variableSet = true;
    switch(variableId) {
        // This is the only variable id handled here; any other id returns false so the caller
        // knows it was not set on this binding.
        case 36 :
            setVersion((String) variable);
            break;
        default:
            variableSet = false;
    }
    return variableSet;
  }
  
  public void setVersion(String version) {
    this.version = version;
    synchronized(this) {
        dirtyFlags |= 0x1;
    }
    notifyPropertyChanged(36);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
        // Copying and clearing under the lock means a change made while binding sets fresh bits
        // for the next pass instead of being lost.
        dirtyFlags = this.dirtyFlags;
        this.dirtyFlags = 0;
    }
    String versionJavaLangString = version;
    // Mask 0x3 covers a version change (0x1) and a full invalidation (0x2); right after
    // construction the flags are 0x2, so the text is written even if the version was never set.
    if ((dirtyFlags & 0x3) != 0) {
        TextViewBindingAdapter.setText(this.versionText, versionJavaLangString);
    }
  }
  public static ActivityAboutBinding bind(View view, DataBindingComponent bindingComponent) {
    // Fails fast when the view was not inflated from this layout.
    if (!"layout/activity_about_0".equals(view.getTag())) {
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }
    return new ActivityAboutBinding(bindingComponent, view);
  }
}
