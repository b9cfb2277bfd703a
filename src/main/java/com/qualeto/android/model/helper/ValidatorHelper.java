/*
 * Validators return 0 on success or the string resource id of an error message. A ValidatorHelper
 * instance chains validate calls, collecting failure codes in call order so callers can check
 * hasError and show getFirstError.
 */
package com.qualeto.android.model.helper;

import android.util.Patterns;

import com.qualeto.android.commons.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 校验辅助工具
 */
public class ValidatorHelper {
	/**
	 * Any nonzero result is treated as a failure and is expected to be a message resource id.
	 */
	public interface ConstraintValidator<T> {
		// 验证通过
		public static final int PASS_VALIDATION = 0;

		/**
		 * 验证
		 */
		public int validate(T value);
	}

	public static final ConstraintValidator<String> EMAIL_VALIDATOR = new ConstraintValidator<String>() {
		@Override
		public int validate(String value) {
			// value must be non-null; a null value throws from length().
			if (value.length() == 0)
				return R.string.toast_email_empty;
			if (!Patterns.EMAIL_ADDRESS.matcher(value).matches())
				return R.string.toast_email_invalid;
			return PASS_VALIDATION;
		}
	};
	public static final ConstraintValidator<String> PASSWORD_VALIDATOR = new ConstraintValidator<String>() {
		@Override
		public int validate(String value) {
			// Only length is checked, e.g. a 5-character "abc12" fails and a 6-character one
			// passes.
			if (value.length() < 6)
				return R.string.toast_password_invalid;
			return PASS_VALIDATION;
		}
	};
	public static final ConstraintValidator<String> SCREEN_NAME_VALIDATOR = new ConstraintValidator<String>() {
		@Override
		public int validate(String value) {
			if (value.length() == 0)
				return R.string.toast_screenname_empty;
			// First character must be a CJK ideograph or an ASCII letter, followed by at least one
			// CJK ideograph, ASCII letter, digit, underscore or hyphen; so "a" fails and "a1"
			// passes.
			if (!value.matches("[\\p{InCJK_Unified_Ideographs}\\p{Alpha}][\\p{InCJK_Unified_Ideographs}\\p{Alnum}_-]+"))
				return R.string.toast_screenname_invalid;
			return PASS_VALIDATION;
		}
	};

	private List<Integer> errors = new ArrayList<Integer>();

	/**
	 * 添加验证
	 */
	public <T> ValidatorHelper validate(ConstraintValidator<T> validator, T value) {
		int code = validator.validate(value);
		if (code != ConstraintValidator.PASS_VALIDATION)
			errors.add(code);
		return this;
	}

	/**
	 * 是否有错误
	 */
	public boolean hasError() {
		return !errors.isEmpty();
	}

	/**
	 * 第一个错误码
	 */
	public int getFirstError() {
		// Throws IndexOutOfBoundsException when no validation failed, so check hasError first.
		return errors.get(0);
	}
}
