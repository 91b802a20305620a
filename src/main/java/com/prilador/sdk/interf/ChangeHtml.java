package com.prilador.sdk.interf;

import com.prilador.sdk.rule.AdRuleValidator;

/**
 * 替换广告html中的关闭时间和logo, 同 {@link AdRuleValidator}
 */
public interface ChangeHtml extends AdRuleValidator {
}
