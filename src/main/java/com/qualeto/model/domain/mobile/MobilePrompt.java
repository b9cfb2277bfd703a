/*
 * Three prompt kinds, each keyed to a first action on items or comments.
 */
package com.qualeto.model.domain.mobile;

public enum MobilePrompt {
    FIRST_ITEM_LIKE, FIRST_COMMENT, FIRST_COMMENT_LIKE
}
