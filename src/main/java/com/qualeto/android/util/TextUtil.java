/*
 * Static helpers that fill TextViews with styled text: comment bodies with highlighted @mentions,
 * a label and value colored for the day or night skin, like-count badges, and reply text with its
 * leading @name removed. Colors go in as HTML font tags parsed by Html.fromHtml, and the pieces
 * are appended after the view is cleared.
 */
package com.qualeto.android.util;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {
    /**
     * 设置评论内容
     */
    public static void setCommentContent(final TextView contentView, String content, String prefixName) {
        // content must be non-null. Text between matches is appended as is, and each match as a
        // colored @name, so hi @user1 ok gives hi, then a colored @user1, then ok.
        String pureContent = content.trim();
        contentView.setText("");
        if (prefixName != null) {
            contentView.append(Html.fromHtml(String.format("<font color=\"#3c6b90\">%1$s</font>", prefixName)));
            contentView.append(" : ");
        }
        if (pureContent.length() > 0) {
            Matcher m = AT_SCREEN_NAME_PATTERN.matcher(pureContent);
            int pos = 0;
            while (m.find()) {
                contentView.append(pureContent.substring(pos, m.start()));
                contentView.append(Html.fromHtml(String.format("<font color=\"#3c6b90\">%1$s</font>", "@" + m.group(1))));
                pos = m.end();
            }
            contentView.append(pureContent.substring(pos));
        }
    }

    public static void setAccountInfo(TextView contentView, String content, String prefix, boolean modifiable,
            SkinMode skinMode) {
        contentView.setText("");
        int color = contentView.getResources().getColor(R.color.color_2);
        int nightColor = contentView.getResources().getColor(R.color.color_4);
        // Masks away the alpha byte and formats six hex digits for the font tag, so 0xFF336699
        // becomes 336699. Day mode uses color_2, and every other skin uses color_4.
        String prefixColor = String.format("%06x", nightColor & 0xffffff);
        if (skinMode == SkinMode.DAY) {
            prefixColor = String.format("%06x", color & 0xffffff);
        }
        String prefixStyle = "<font color=\"#" + prefixColor + "\">%1$s</font>";
        contentView.append(Html.fromHtml(String.format(prefixStyle, prefix + "："))); // 此处是全角中文冒号
                                                                                    // "："

        if (content.trim().length() > 0) {
            int contentDayColor = contentView.getResources().getColor(R.color.color_5);
            int contentNightColor = contentView.getResources().getColor(R.color.color_4);
            String contentColor = String.format("%06x", contentNightColor & 0xffffff);
            if (skinMode == SkinMode.DAY) {
                contentColor = String.format("%06x", contentDayColor & 0xffffff);
            }
            String contentStyle = "<font color=\"#" + contentColor + "\">%1$s</font>";
            // Content that is not modifiable reuses the prefix color instead of the content color.
            contentView.append(Html.fromHtml(String.format(modifiable ? contentStyle : prefixStyle, content)));
        }
    }

    /**
     * A count of zero or less hides the view. A null state leaves the background unchanged, and
     * true picks the liked icon in both skins.
     */
    public static void setNum(final TextView view, long num, Boolean state, SkinMode skinMode) {

        if (num > 0) {
            view.setVisibility(View.VISIBLE);
            view.setText(String.valueOf(num));
            if (state != null) {

                if (skinMode == SkinMode.DAY) {
                    view.setBackgroundResource(state ? R.drawable.ic_liked : R.drawable.ic_unliked);
                } else {
                    view.setBackgroundResource(state ? R.drawable.ic_liked : R.drawable.ic_unliked_night);
                }

            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike the other overload, this never changes visibility and sets the background even when
     * num is zero or less. A liked state uses res_day_liked in both skins.
     */
    public static void setNum(final TextView view, long num, Boolean state, SkinMode skinMode,int res_day,int res_day_liked,int res_night) {

        if (state != null) {
            
            if (skinMode == SkinMode.DAY) {
                view.setBackgroundResource(state ? res_day_liked : res_day);
            } else {
                view.setBackgroundResource(state ? res_day_liked : res_night);
            }
            
        }
        if (num > 0) {
            
            view.setText(String.valueOf(num));
        } else {
            view.setText("");
        }

    }

    public static void setDialogCommentContent(final TextView dialogItem, String content) {
        // Removes only a leading @name followed by a half- or full-width colon and any spaces
        // after it, so @user1: hello becomes hello.
        String replaceContent = content.replaceFirst(REPLIED_USER_NAME, "");
        dialogItem.setText(replaceContent);
    }

    /**
     * Regex.
     */
    public static final String REPLIED_USER_NAME = "^@([\\p{InCJK_Unified_Ideographs}\\p{Alnum}_-]+)([:：]\\s*)";
    /**
     * A name here must be 2 to 14 CJK ideographs, letters, digits, underscores or hyphens, while
     * REPLIED_USER_NAME takes any length from one. A longer run matches only its first 14
     * characters.
     */
    public static final Pattern AT_SCREEN_NAME_PATTERN = Pattern.compile("@([\\p{InCJK_Unified_Ideographs}"
            + "\\p{Alnum}_-]{2,14})");
}
