package com.soltator.util.text;

import com.soltator.util.exception.ExceptionUtils;
import com.soltator.util.text.WildcardGlobHelper.InvalidPatternException;
import com.soltator.util.text.WildcardGlobHelper.PhraseTreatment;

import java.util.List;

/**
 * Provides glob-expansion logic, with support for setting specific 
 * expansion characteristics and for optional features.
 */
public class SpecialistGlobExpander {
	
	private boolean expandNumericRanges;
	private PhraseTreatment quoteTreatment;
	private PhraseTreatment parenthesesTreatment;

	/**
	 * Options are fixed here and applied to every later expand call.
	 */
	public SpecialistGlobExpander(boolean expandNumericRanges, PhraseTreatment quoteTreatment, PhraseTreatment parenthesesTreatment) {
		this.expandNumericRanges = expandNumericRanges;
		this.quoteTreatment = quoteTreatment;
		this.parenthesesTreatment = parenthesesTreatment;
	}
	
	/**
	 * Expands as per {@link WildcardGlobHelper#getGlobsAfterBraceExpansion(String, boolean, PhraseTreatment, PhraseTreatment)} with the
	 * nuances and options at set at instantiation.
	 */
	public List<String> expand(String glob) throws InvalidPatternException {
		return WildcardGlobHelper.getGlobsAfterBraceExpansion(glob, expandNumericRanges, quoteTreatment, parenthesesTreatment);
	}
	
	/**
	 * The glob may contain numeric-type wildcards (either simple braces or full-braces).
	 */
	public boolean isGlobMatchedNumeric(final String globPattern, String targetText) throws InvalidPatternException {
		// Braces are expanded first so each resulting pattern can go to the brace-free matcher. An
		// empty expansion list gives false.
		final List<String> patterns = expand(globPattern);

		for (String pattern : patterns) {
			// Stops at the first pattern that matches; later patterns are not tried.
			if (WildcardGlobHelper.isNoBraceGlobMatched(pattern, targetText)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Like {@link #expand(String)}, but returns an array and converts checked {@link InvalidPatternException}
	 * to a {@link RuntimeException}.
	 */
	public String[] expandToArrayUnchecked(String glob) {
		try {
			return expand(glob).toArray(new String[0]);
		} catch (InvalidPatternException e) {
			// The throw keyword lets the compiler see that this branch never falls through to a
			// missing return.
			throw ExceptionUtils.throwRuntime(e);
		}
	}

}
