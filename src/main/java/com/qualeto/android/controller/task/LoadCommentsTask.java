/*
 * Pages comments from a URL, PAGE_SIZE at a time in a chosen order, into the CommentListAdapter
 * wrapped inside the XListView's header adapter. The page field counts pages loaded so far. A run
 * at page 0 is a refresh that replaces the list, and later pages append. Every execute overload
 * cancels a running request first. Changing the order or asking for a refresh resets to page 0.
 * The server's total drives the load-more control and the empty-list hint.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.CommentListAdapter;
import com.qualeto.android.model.domain.Order;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.XListView;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public class LoadCommentsTask<T extends CommentListAdapter<U>, U> extends QualetoAsyncTask<JsonNode> {
	private static final int PAGE_SIZE = 20;
	@Inject
	private JacksonMapper jacksonMapper;
	@Inject
	private HttpHelper httpHelper;
	private int page;
	private Order ord;
	private XListView listView;
	private String url;
	private TextView noCommentHint;
	private long total;
	private TypeReference<List<U>> commentDetailsType;
	private boolean refresh;

	public LoadCommentsTask(Context context, String url, XListView listView,
			TextView noCommentHint, TypeReference<List<U>> commentDetailsType) {
		super(context, new Handler());
		this.url = url;
		this.listView = listView;
		this.noCommentHint = noCommentHint;
		this.commentDetailsType = commentDetailsType;
	}

	@Override
	public JsonNode call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("ord", ord);
		httpParams.put("page", page);
		httpParams.put("num", PAGE_SIZE);
		return httpHelper.get(url, httpParams);
	}

	@Override
	protected void onSuccess(JsonNode rootNode) throws Exception {
		// When refresh is false the new page is appended. When it is true, the list is replaced.
		List<U> commentDetails = jacksonMapper.fromJson(rootNode,
				commentDetailsType, "comments");
		((CommentListAdapter<U>) ((HeaderViewListAdapter) listView
				.getAdapter()).getWrappedAdapter())
				.setCommentList(commentDetails, !refresh);
		total = jacksonMapper.fromJson(rootNode, Long.class, "total");
		// For example, total 45 with page 1 and 20 returned gives 45 > 40, so load-more stays on.
		// At page 2 with 5 returned, 45 > 45 is false, so it turns off.
		listView.enableLoadMore(total > page * PAGE_SIZE
				+ commentDetails.size());
		if (total != 0) {
			noCommentHint.setVisibility(View.GONE);
		} else {
			// show the hint after a short delay
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					noCommentHint.setVisibility(View.VISIBLE);
				}
			}, 400);
		}

		// Advances only on success, so a failed load retries the same page.
		page++;
	}

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		ToastUtil.show(context, R.string.toast_load_error, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onFinally() throws RuntimeException {
		if (refresh) {
			listView.onRefreshComplete();
			listView.setSelection(0);
		} else {
			listView.onLoadMoreComplete();
		}
	}

	@Override
	protected void onInterrupted(Exception e) {
		logger.w("Ignored Interrupted.");
	}

	public long getTotal() {
		return total;
	}

	/**
	 * Lets callers adjust the count locally without reloading.
	 */
	public void updateTotalBy(int value) {
		total += value;
	}

	public Order getOrd() {
		return ord;
	}

	@Override
	public void execute() {
		try {
			// Stops any request in flight. An UnsupportedOperationException from cancel is
			// ignored.
			cancel(true);
		} catch (UnsupportedOperationException e) {
		}
		// Derived from page, so the plain execute() refreshes only before the first page has
		// loaded.
		refresh = page == 0;
		super.execute();
	}

	public void execute(Order ord) {
		// Choosing the order already in use does nothing. A new order restarts from page 0.
		if (this.ord != ord) {
			this.ord = ord;
			page = 0;
			execute();
		}
	}

	public void execute(boolean refresh) {
		if (refresh) {
			page = 0;
		}
		execute();
	}
}
