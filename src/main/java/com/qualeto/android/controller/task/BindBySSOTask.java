/*
 * Posts single-sign-on parameters to the URL given at construction with a progress indicator and
 * returns the server's JSON reply. execute(Map) stores the parameters before running; they must
 * not be null, because call copies them with putAll.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class BindBySSOTask extends ProgressAsyncTask<JsonNode> {
	
	@Inject
	protected HttpHelper httpHelper;
	@Inject
	protected JacksonMapper jacksonMapper;
	
	private String url;
	private Map<String, Object> ssoParams;

	public BindBySSOTask(Context context, String url) {
		super(context);
		this.url = url;
	}

	@Override
	public JsonNode call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.putAll(ssoParams);
		return httpHelper.post(url, ssoParams);
	}

	public void execute(Map<String, Object> ssoParams) {
		this.ssoParams = ssoParams;
		execute();
	}
}
