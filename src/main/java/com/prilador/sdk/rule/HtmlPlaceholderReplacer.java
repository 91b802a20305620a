/*
 * Adds no methods; it only gives AdRuleValidator's two HTML replacements another type name.
 */
package com.prilador.sdk.rule;

public interface HtmlPlaceholderReplacer extends AdRuleValidator {
}
