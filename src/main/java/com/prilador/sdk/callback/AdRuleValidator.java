package com.prilador.sdk.callback;

/**
 * 替换广告html中的关闭时间和logo, 同 {@link com.prilador.sdk.rule.AdRuleValidator}
 */
public interface AdRuleValidator extends com.prilador.sdk.rule.AdRuleValidator {
}
