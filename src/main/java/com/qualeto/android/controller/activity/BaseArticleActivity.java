/*
 * Shows one article inside an activity, with a bottom menu for back, comment, like, share and
 * more. onCreate gets the ArticleInfo from the bundle, finishes at once if there is none, attaches
 * a page from ArticlePageFactory, and records the view or, when offline, keeps the item id for
 * saveViewRecords to write out when back() runs. Every touch feeds two gesture detectors: one
 * shows or hides the bottom menu, the other opens comments or goes back on left and right flings.
 * The share and more dialogs are built on first tap and reused, subclasses choose which share
 * items to drop, and skin changes swap day and night resources.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.ShareItemsAdapter;
import com.qualeto.android.controller.detector.ActivitySwitchListener;
import com.qualeto.android.controller.detector.BarsDisplayListener;
import com.qualeto.android.controller.task.AddPromptTask;
import com.qualeto.android.controller.task.LikeArticleTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.RecordArticleViewTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ShareItemResource;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.ApplicationInfoService;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.model.service.ImageDownloadService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticleMoreDialog;
import com.qualeto.android.view.ArticlePage;
import com.qualeto.android.view.FadeDialog;
import com.qualeto.android.view.PageWebView;
import com.qualeto.android.view.UserPromptDialogBuilder;
import com.qualeto.model.domain.mobile.MobilePrompt;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.type.TypeReference;

public abstract class BaseArticleActivity extends TrackedRoboActivity {
    /**
     * These keys are shared by createDefaultIntent, onSaveInstanceState and the bundle reads in
     * onCreate and getArticleInfo, so a launching intent and saved state have the same layout.
     */
    private static final String EXTRA_INDEX = "index";
    private static final String EXTRA_ARTICLE_INFO = "articleInfo";
    private static final Logger logger = new Logger(BaseArticleActivity.class);

    @Inject
    protected ActivityService activityService;
    @Inject
    private ApplicationInfoService applicationInfoService;
    @Inject
    private RecordArticleViewTask recordArticleViewTask;
    @Inject
    private LoadUserDetailInfoTask loadUserDetailInfoTask;

    private Animation slideOutToBottom;
    private Animation slideFromBottom;
    @Inject
    private NetworkHelper networkHelper;
    @Inject
    private FileHelper fileHelper;
    @Inject
    private ArticlePageFactory articlePageFactory;
    @Inject
    private ImageDownloadService imageDownloadService;
    @Inject
    private DisplayMetrics displayMetrics;
    @Inject
    protected UserService userService;

    private FadeDialog shareDialog;
    private ArticleMoreDialog moreDialog;

    /**
     * Item ids whose view could not be recorded because there was no connection; saveViewRecords
     * merges them into a file when the user leaves through back().
     */
    private Set<String> missedRecordItemIds;

    protected ArticlePage articlePage;
    private LinearLayout bottomMenu;
    private TextView like;
    private ImageView back;
    private ImageView share;
    private TextView comment;
    private ImageView more;
    private RelativeLayout container;

    private GestureDetector barsDisplayDetector;
    private GestureDetector activitySwitchDetector;

    /**
     * Every handler below assumes this is non-null, because onCreate finishes the activity before
     * wiring any view when it is missing.
     */
    protected ArticleInfo articleInfo;
    /**
     * Bundle.getInt gives 0 when the key is absent, as with intents from createDefaultIntent,
     * which store only the article.
     */
    protected int index;
    /**
     * Read from application meta-data only when the share dialog is first built, before any share
     * item can be clicked.
     */
    protected String weixinAppId;

    /**
     * Created lazily by getResultIntent so extras added by subclasses and by back() land on the
     * same intent.
     */
    protected Intent resultIntent;

    /**
     * back() adds this to the result intent's flags once the content has loaded, so the caller can
     * tell the article was read.
     */
    public static final int FLAG_READ_ARTICLE = 1;

    /**
     * 当不是拉取文章时，文章数据。
     */
    protected ArticleInfo getArticleInfo(Bundle bundle) {
        if (bundle != null) {
            return bundle.getParcelable(EXTRA_ARTICLE_INFO);
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_article);

        Bundle bundle = getExtras(savedInstanceState);
        if (bundle != null) {
            index = bundle.getInt(EXTRA_INDEX);
        }
        articleInfo = getArticleInfo(bundle);
        // Without an article nothing can be shown, so the activity ends before registering with
        // activityService or touching views; onDestroy checks articleInfo for the same reason.
        if (articleInfo == null) {
            finish();
            return;
        }
        // Registration lets onDestroy count the open activities of this class.
        activityService.add(this, false);

        container = (RelativeLayout) findViewById(R.id.container);
        bottomMenu = (LinearLayout) findViewById(R.id.bottom_menu_layout);
        back = (ImageView) findViewById(R.id.back);
        comment = (TextView) findViewById(R.id.comment);
        like = (TextView) findViewById(R.id.like);
        share = (ImageView) findViewById(R.id.share);
        more = (ImageView) findViewById(R.id.more);

        slideFromBottom = AnimationUtils.loadAnimation(this, R.anim.slide_from_bottom);
        slideOutToBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);

        // The factory can hand back a page that already holds an item; only an empty page is
        // loaded here, and onDestroy resets the factory after detaching the page.
        articlePage = articlePageFactory.get();
        if (articlePage.getItemId() == null) {
            articlePage.load(articleInfo);
        }
        articlePage.setActivity(this);
        // Index 0 puts the page beneath the bottom menu and the container's other children;
        // onDestroy removes the view at that same index.
        container.addView(articlePage, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        // Scrolling the web view to its end brings the bottom menu back even if it was hidden.
        articlePage.getWebView().setReachBottomListener(new PageWebView.OnReachBottomListener() {
            @Override
            public void onReach() {
                showMenu();
            }
        });

        missedRecordItemIds = new HashSet<>();
        // Online, the view is recorded right away; offline, the item id is kept for
        // saveViewRecords.
        if (networkHelper.isConnected()) {
            recordArticleViewTask.execute(articleInfo.getItemId());
        } else {
            missedRecordItemIds.add(articleInfo.getItemId());
        }

        // The tag, not the view's real visibility, holds the menu state that showMenu, hideMenu
        // and dispatchKeyEvent read; it must be set before any of them runs.
        bottomMenu.setTag(View.VISIBLE);
        barsDisplayDetector = new GestureDetector(getApplicationContext(), new BarsDisplayListener(
                getApplicationContext()) {
            @Override
            public boolean isViewReachBoundary() {
                WebView webView = articlePage.getWebView();
                // Content height is in CSS pixels, so the visible bottom edge is divided by
                // density first: scrollY 1000 plus bottom 800 at density 2 gives 900, so a content
                // height of 900 counts as the boundary.
                return webView.getContentHeight() <= (webView.getScrollY() + webView.getBottom()) / displayMetrics.density;
            }

            @Override
            public void showBars() {
                showMenu();
            }

            @Override
            public void hideBars() {
                hideMenu();
            }
        });
        // A left fling opens comments and a right fling acts like the back button; both pass null
        // because neither handler reads its view argument.
        activitySwitchDetector = new GestureDetector(getApplicationContext(), new ActivitySwitchListener(
                getApplicationContext()) {

            @Override
            protected boolean onFlingLeft() {
                comment(null);
                return true;
            }

            @Override
            protected boolean onFlingRight() {
                back(null);
                return true;
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(EXTRA_ARTICLE_INFO, articleInfo);
        outState.putInt(EXTRA_INDEX, index);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        barsDisplayDetector = null;
        // Skipped when onCreate finished early, since no page was added then and the activity was
        // never registered.
        if (articleInfo != null) {
            container.removeViewAt(0);
            articlePageFactory.reset();
            activityService.remove(this);
        }

        // The image cache is cleaned only when no activity of this same class is still registered,
        // so another open article keeps its images.
        if (activityService.getCount(this.getClass()) == 0) {
            imageDownloadService.clean();
        }
        super.onDestroy();
    }

    protected Intent getResultIntent() {
        if (resultIntent == null) {
            resultIntent = new Intent();
        }
        return resultIntent;
    }

    public void back(View button) {
        Intent intent = getResultIntent();
        // The item id and read flag are reported only once the content has loaded.
        if (articlePage.isContentLoaded()) {
            intent.putExtra("itemId", articleInfo.getItemId());
            intent.addFlags(FLAG_READ_ARTICLE);
        }
        setResult(Activity.RESULT_OK, intent);
        // Offline view records are written only on this path; the back key and a right fling both
        // come through here.
        saveViewRecords();
        finish();
    }

    /**
     * The current comment counts go with the request; the result comes back under
     * request_code_comment_fragment_activity.
     */
    public void comment(View button) {
        Bundle bundle = new Bundle();
        bundle.putString("itemId", articleInfo.getItemId());
        bundle.putLong("numUsersCommentIt", articleInfo.getNumUsersCommentIt());
        bundle.putLong("numWeiboCommentIt", articleInfo.getNumWeiboCommentIt());
        Utils.startActivityForResult(this, R.string.uri_comment_fragment_component, bundle,
                R.id.request_code_comment_fragment_activity);
    }

    public void like(View button) {
        // When the user is not logged in, or has already liked the article, the like task runs at
        // once; otherwise the user's details are loaded first to see whether the first-like hint
        // has been shown.
        if (!userService.isLoggedIn() || articleInfo.isLikedByLoginUser()) {
            new LikeArticleTask(this, articlePage, articleInfo).execute();
        } else {
            LoadUserDetailInfoTask.LoadCallback callback = new LoadUserDetailInfoTask.LoadCallback() {
                @Override
                protected void onSuccess(final Context context, UserDetailInfo result) {
                    List<MobilePrompt> prompts = result.getPrompts();
                    // On a first like the hint dialog is shown, and the like runs only when its
                    // button is pressed, followed by adding FIRST_ITEM_LIKE, the prompt this check
                    // looks for.
                    if (!prompts.contains(MobilePrompt.FIRST_ITEM_LIKE)) {
                        new UserPromptDialogBuilder(context, R.string.first_action_hint_like_article) {
                            public void onClickButton1() {
                                new LikeArticleTask(BaseArticleActivity.this, articlePage, articleInfo).execute();
                                new AddPromptTask(context).execute(MobilePrompt.FIRST_ITEM_LIKE);
                            }
                        }.show();
                    } else {
                        new LikeArticleTask(BaseArticleActivity.this, articlePage, articleInfo).execute();
                    }
                }
            };
            loadUserDetailInfoTask.execute(this, false, callback);
        }
    }

    /**
     * Carries only the article, so the launched activity reads index as 0.
     */
    public static Intent createDefaultIntent(Context context, ArticleInfo source) {
        Bundle extras = new Bundle();
        extras.putParcelable(EXTRA_ARTICLE_INFO, source);
        return Utils.createIntent(context, R.string.uri_article_component, extras);
    }

    public void share(View button) {
        // Sharing is refused with a toast until the page reports its content loaded.
        if (!articlePage.isContentLoaded()) {
            ToastUtil.show(this, R.string.toast_wait_article_loaded, Toast.LENGTH_SHORT);
            return;
        }
        // The dialog is built once and reused, so its anchor comes from where the button was on
        // the first tap.
        if (shareDialog == null) {
            weixinAppId = applicationInfoService.getMetaData().getString("WEIXIN_APP_ID");
            int[] location = new int[2];
            button.getLocationOnScreen(location);
            ImageView buttonImageView = (ImageView) button.findViewById(R.id.share);
            // The x anchor is the button's horizontal centre: a button at screen x 600 with width
            // 96 gives 648.
            shareDialog = new FadeDialog(this, location[0] + buttonImageView.getWidth() / 2, button.getHeight()) {
                private ShareItemsAdapter shareItemsAdapter;

                @Override
                protected View getView() {
                    GridView gridView = new GridView(BaseArticleActivity.this);
                    int pad = BaseArticleActivity.this.getResources()
                            .getDimensionPixelOffset(R.dimen.share_grid_view_padding);
                    gridView.setPadding(0, pad, 0, pad);

                    List<ShareItemResource> shareItemResourceList = getShareItems();
                    shareItemsAdapter = new ShareItemsAdapter(BaseArticleActivity.this, shareItemResourceList);
                    gridView.setAdapter(shareItemsAdapter);
                    // The adapter starts in the current skin; updateResources keeps it in step
                    // when the skin changes later.
                    shareItemsAdapter.setSkinMode(imageLoader.skinMode());

                    // If the ratio times the screen width is 900 px, each of the four columns gets
                    // 225 px.
                    int gridViewWidth = (int) (Constants.DIALOG_WIDTH_RATIO * displayMetrics.widthPixels);
                    int action_width = gridViewWidth / 4;

                    gridView.setColumnWidth(action_width);
                    gridView.setNumColumns(4);
                    gridView.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    return gridView;
                }

                @Override
                protected void updateResources(SkinMode skinMode) {
                    super.updateResources(skinMode);
                    shareItemsAdapter.setSkinMode(skinMode);
                    shareItemsAdapter.notifyDataSetChanged();
                }
            };
        }
        shareDialog.show(imageLoader.skinMode());
    }

    public void more(View button) {
        if (!articlePage.isContentLoaded()) {
            ToastUtil.show(this, R.string.toast_wait_article_loaded, Toast.LENGTH_SHORT);
            return;
        }
        if (moreDialog == null) {
            int[] location = new int[2];
            button.getLocationOnScreen(location);
            ImageView buttonImageView = (ImageView) button.findViewById(R.id.more);
            // The y value is the distance from the button's top to the screen bottom: 1920 minus
            // 1800 gives 120.
            moreDialog = new ArticleMoreDialog(this, location[0] + buttonImageView.getWidth() / 2,
                    displayMetrics.heightPixels - location[1], displayMetrics.widthPixels, prefHelper) {
                @Override
                public void updateView(SkinMode model) {
                    // Skin changes are ignored once the page is destroyed; otherwise both the web
                    // view and this activity's bars are repainted.
                    if (!articlePage.isDestroyed()) {
                        articlePage.updateWebViewSkin(model);
                        BaseArticleActivity.this.updateSkins(model);
                    }
                }

                @Override
                protected void updateTextSize(float textSize) {
                    articlePage.updateFontSize(textSize);
                }
            };
        }
        moreDialog.show(imageLoader.skinMode());
    }

    public void clickOnShareItem(View view) {
        // The tag is compared with the share item name string ids. The Weibo targets need only the
        // item id; every other target first reads the stored article text and stops with a toast
        // if that read fails.
        int viewTag = (Integer) view.getTag();
        if (viewTag == R.string.sina_weibo) {
            BaseShareActivity.startFrom(this, MobileSocialConnectApp.SINA, articleInfo.getItemId());
        } else if (viewTag == R.string.qq_weibo) {
            BaseShareActivity.startFrom(this, MobileSocialConnectApp.QQ, articleInfo.getItemId());
        } else {
            String content;
            try {
                // The file path is built from the configured file name and the item id.
                String path = FileHelper.filePath(getString(R.string.path_article_filename), articleInfo.getItemId());
                content = fileHelper.readAsString(path, false);
            } catch (IOException e) {
                ToastUtil.show(this, R.string.toast_load_error, Toast.LENGTH_SHORT);
                return;
            }

            if (viewTag == R.string.share_sms) {
                // Each channel passes its own length value to createShareContent along with the
                // article text.
                String shareContent = Utils.createShareContent(134, content, articleInfo);
                Uri smsToUri = Uri.parse("smsto:");
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                smsIntent.putExtra("sms_body", shareContent);
                if (Utils.isIntentAvailable(this, smsIntent)) {
                    startActivity(smsIntent);
                } else {
                    ToastUtil.show(getApplicationContext(), getString(R.string.no_app_found, "短信"),
                            Toast.LENGTH_SHORT);
                }
            } else if (viewTag == R.string.share_email) {
                String shareContent = Utils.createShareContent(300, content, articleInfo);
                Uri mailToUri = Uri.parse("mailto:");
                Intent mailIntent = new Intent(Intent.ACTION_SENDTO, mailToUri);
                mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, articleInfo.getTitle());
                mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareContent);
                if (Utils.isIntentAvailable(this, mailIntent)) {
                    startActivity(mailIntent);
                } else {
                    ToastUtil.show(getApplicationContext(), getString(R.string.no_app_found, "邮件"),
                            Toast.LENGTH_SHORT);
                }
            } else if (viewTag == R.string.share_more) {
                String shareContent = Utils.createShareContent(280, content, articleInfo);
                Utils.startActionSend(this, articleInfo.getItemId(), articleInfo.getTitle(), shareContent);
            } else {
                // Weixin shares attach the first stored image id, or null when that list is empty.
                String imageUri = null;
                try {
                    String path = FileHelper.filePath(getString(R.string.path_article_image_ids_filename),
                            articleInfo.getItemId());
                    List<String> imageUriList = fileHelper.read(path, Constants.TYPE_REF_LIST_STRING);
                    if (!imageUriList.isEmpty()) {
                        imageUri = imageUriList.get(0);
                    }
                } catch (JacksonMapper.JacksonException e) {
                    ToastUtil.show(this, R.string.toast_load_error, Toast.LENGTH_SHORT);
                    return;
                }
                // Second argument is the Weixin share scene: 0 for a chat, 1 for moments
                if (viewTag == R.string.share_weixin) {
                    Utils.shareToWeixin(this, 0, weixinAppId, articleInfo, content, imageUri);
                } else if (viewTag == R.string.share_pengyouquan) {
                    Utils.shareToWeixin(this, 1, weixinAppId, articleInfo, content, imageUri);
                }
            }
        }
        // Reached by every branch that did not return early, so the dialog closes after a
        // successful choice.
        shareDialog.dismiss();
    }

    /**
     * Icons and names are parallel arrays read by index, and the count comes from names; a missing
     * icon entry yields id 0, which goes to shouldOmitShareItem like any other.
     */
    private List<ShareItemResource> getShareItems() {
        Resources res = getResources();
        TypedArray icons = res.obtainTypedArray(R.array.share_items_icon);
        TypedArray names = res.obtainTypedArray(R.array.share_items_name);
        int length = names.length();
        List<ShareItemResource> shareItemList = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            int icon = icons.getResourceId(i, 0);

            if (shouldOmitShareItem(icon)) {
                continue;
            }

            ShareItemResource info = new ShareItemResource(icon, names.getResourceId(i, 0));
            shareItemList.add(info);
        }
        // Both TypedArrays are recycled once their ids have been copied into the list.
        icons.recycle();
        names.recycle();
        return shareItemList;
    }

    /**
     * Subclass hook: return true for an icon id to drop that share item from the grid.
     */
    protected abstract boolean shouldOmitShareItem(int icon);

    /**
     * Acts only when the tag says the menu is hidden, so repeated show requests while scrolling
     * don't restart the animation; hideMenu mirrors this.
     */
    private void showMenu() {
        if ((Integer) bottomMenu.getTag() == View.INVISIBLE) {
            bottomMenu.setTag(View.VISIBLE);
            Utils.startAnimation(bottomMenu, slideFromBottom, View.VISIBLE);
        }
    }

    private void hideMenu() {
        if ((Integer) bottomMenu.getTag() == View.VISIBLE) {
            bottomMenu.setTag(View.INVISIBLE);
            Utils.startAnimation(bottomMenu, slideOutToBottom, View.INVISIBLE);
        }
    }

    public TextView getLike() {
        return like;
    }

    /**
     * Both detectors see every touch, but their results are ignored, so the event always goes on
     * to normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        barsDisplayDetector.onTouchEvent(ev);
        activitySwitchDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Called once the like state and counts change; a like count of 0 shows empty text, and the
     * comment label uses getNumComments.
     */
    public void updateArticleInfoAndDisplay(boolean isLikedByLoginUser, long numUsersLikeIt, long numUsersCommentIt,
                                            long numWeiboCommentIt) {
        articleInfo.setLikedByLoginUser(isLikedByLoginUser);
        articleInfo.setNumUsersLikeIt(numUsersLikeIt);
        articleInfo.setNumUsersCommentIt(numUsersCommentIt);
        articleInfo.setNumWeiboCommentIt(numWeiboCommentIt);
        if (articleInfo.isLikedByLoginUser()) {
            Utils.updateViewBackgroundResource(like, R.drawable.article_like, R.drawable.article_like_night,
                    imageLoader.skinMode());
        } else {
            Utils.updateViewBackgroundResource(like, R.drawable.article_dislike, R.drawable.article_dislike_night,
                    imageLoader.skinMode());
        }
        like.setText(articleInfo.getNumUsersLikeIt() == 0 ? "" : String.valueOf(articleInfo.getNumUsersLikeIt()));
        comment.setText(String.valueOf(articleInfo.getNumComments()));
    }

    /**
     * Each view swaps between its day and night resource for the given mode; the like icon also
     * depends on whether the user liked the article.
     */
    @Override
    public void updateSkins(SkinMode skinMode) {
        Utils.updateViewBackgroundColor(container, R.color.list_bg_color, R.color.color_6, skinMode);
        Utils.updateViewBackgroundResource(bottomMenu, R.drawable.article_bottom_menu_bg,
                R.drawable.article_bottom_menu_bg_night, skinMode);
        Utils.updateImageResource(back, R.drawable.bottombar_back, R.drawable.bottombar_back_night, skinMode);
        Utils.updateViewBackgroundResource(comment, R.drawable.article_comment, R.drawable.article_comment_night,
                skinMode);
        Utils.updateImageResource(share, R.drawable.article_share_button, R.drawable.article_share_button_night,
                skinMode);
        Utils.updateImageResource(more, R.drawable.article_more, R.drawable.article_more_night, skinMode);
        if (articleInfo.isLikedByLoginUser()) {
            Utils.updateViewBackgroundResource(like, R.drawable.article_like, R.drawable.article_like_night, skinMode);
        } else {
            Utils.updateViewBackgroundResource(like, R.drawable.article_dislike, R.drawable.article_dislike_night, skinMode);
        }
    }

    /**
     * Releasing the back key goes through back() so the result intent and offline records are
     * handled as for the button.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consume;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
            consume = true;
        } else {
            consume = super.onKeyUp(keyCode, event);
        }
        return consume;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean consume;
        // The menu key toggles the bar only on release, but both down and up events are consumed
        // so the superclass never sees them.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if ((Integer) bottomMenu.getTag() == View.INVISIBLE) {
                    showMenu();
                } else {
                    hideMenu();
                }
            }
            consume = true;
        } else {
            consume = super.dispatchKeyEvent(event);
        }
        return consume;
    }

    /**
     * Merges this session's missed ids with those already in the file and writes the union back,
     * the set dropping duplicates; nothing is read or written when the set is empty, and I/O
     * failures are only logged.
     */
    private void saveViewRecords() {
        if (!missedRecordItemIds.isEmpty()) {
            try {
                String missedRecordItemsFilename = getString(R.string.path_missed_record_items_filename);
                TypeReference<ArrayList<String>> type = new TypeReference<ArrayList<String>>() {
                };
                List<String> missedRecordItems = fileHelper.read(missedRecordItemsFilename, type);
                missedRecordItemIds.addAll(missedRecordItems);
                fileHelper.write(missedRecordItemIds, missedRecordItemsFilename);
            } catch (IOException ex) {
                logger.e(ex);
            }
        }
    }
}
