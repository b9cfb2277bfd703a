package android.support.v4.app;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabWidget;

import com.qualeto.android.view.OnTabReselectedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * FragmentTabHost that keeps the fragments of its tabs alive: switching tabs
 * hides the old fragment and shows the new one instead of detaching it, so a
 * tab comes back as it was left. A click on the tab already selected is
 * reported to the {@link OnTabReselectedListener}.
 */
public class ReusableFragmentTabHost extends FragmentTabHost {
	private final List<TabInfo> tabs = new ArrayList<TabInfo>();
	private final Map<String, Fragment> fragments = new HashMap<String, Fragment>();
	private Context context;
	private FragmentManager fragmentManager;
	private int containerId;
	private boolean attached;
	private OnTabChangeListener onTabChangeListener;
	private OnTabReselectedListener onTabReselectedListener;

	private static final class TabInfo {
		private final String tag;
		private final Class<?> clss;
		private final Bundle args;

		private TabInfo(String tag, Class<?> clss, Bundle args) {
			this.tag = tag;
			this.clss = clss;
			this.args = args;
		}
	}

	public ReusableFragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setup(Context context, FragmentManager manager, int containerId) {
		super.setup(context, manager, containerId);
		this.context = context;
		this.fragmentManager = manager;
		this.containerId = containerId;
	}

	@Override
	public void setOnTabChangedListener(OnTabChangeListener l) {
		onTabChangeListener = l;
	}

	public void setOnTabReselectedListener(OnTabReselectedListener onTabReselectedListener) {
		this.onTabReselectedListener = onTabReselectedListener;
	}

	@Override
	public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
		tabs.add(new TabInfo(tabSpec.getTag(), clss, args));
		super.addTab(tabSpec, clss, args);

		// the tab widget ignores a click on the current tab: report it
		final int index = tabs.size() - 1;
		TabWidget tabWidget = getTabWidget();
		View indicator = tabWidget != null && index < tabWidget.getTabCount() ? tabWidget
				.getChildTabViewAt(index) : null;
		if (indicator != null) {
			indicator.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (index == getCurrentTab()) {
						if (onTabReselectedListener != null) {
							onTabReselectedListener.onTabReselected(index);
						}
					} else {
						setCurrentTab(index);
					}
				}
			});
		}
	}

	/** The widget of this host's own hierarchy, found also before the host is in a window. */
	@Override
	public TabWidget getTabWidget() {
		return (TabWidget) findViewById(android.R.id.tabs);
	}

	@Override
	protected void onAttachedToWindow() {
		// FragmentTabHost adds the current tab's fragment
		super.onAttachedToWindow();
		attached = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		attached = false;
	}

	@Override
	public void onTabChanged(String tabId) {
		if (attached) {
			FragmentTransaction ft = fragmentManager.beginTransaction();
			for (TabInfo tab : tabs) {
				Fragment fragment = getFragment(tab.tag);
				if (tab.tag.equals(tabId)) {
					if (fragment == null) {
						fragment = Fragment.instantiate(context, tab.clss.getName(), tab.args);
						fragments.put(tab.tag, fragment);
						ft.add(containerId, fragment, tab.tag);
					} else {
						if (fragment.isDetached()) {
							ft.attach(fragment);
						}
						ft.show(fragment);
					}
				} else if (fragment != null && !fragment.isHidden()) {
					ft.hide(fragment);
				}
			}
			ft.commit();
		}
		if (onTabChangeListener != null) {
			onTabChangeListener.onTabChanged(tabId);
		}
	}

	private Fragment getFragment(String tag) {
		Fragment fragment = fragments.get(tag);
		if (fragment == null || fragment.getFragmentManager() != fragmentManager) {
			fragment = fragmentManager.findFragmentByTag(tag);
			fragments.put(tag, fragment);
		}
		return fragment;
	}
}
