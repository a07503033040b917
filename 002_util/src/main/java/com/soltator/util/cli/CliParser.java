/*
 * Turns command-line arguments of the form key=value into typed values, with defaults for absent
 * keys. Every getter and validate re-parses the whole argument list through getKeyValuePairs, so
 * one malformed argument makes each of them throw CliException, not only the getter for that key.
 * validate compares the parsed keys against required and allowed sets, and usage renders the
 * allowed keys as help text.
 */
package com.soltator.util.cli;

import com.soltator.util.NetworkUtil;
import com.soltator.util.collections.CollectionsUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CliParser {

	private final List<String> args;

	/**
	 * Arrays.asList gives a list backed by the caller's array, so later writes to that array
	 * change what is parsed.
	 */
	public CliParser(String[] argsArray) {
		this.args = Arrays.asList(argsArray);
	}

	/**
	 * Splits at the first '=': "a=b=c" gives key "a" and value "b=c", while "=80" (index 0),
	 * "port=" (index at the end) and "port" (index -1) are rejected. A repeated key keeps its
	 * first position but takes the later value.
	 */
	private Map<String,String> getKeyValuePairs() {
		Map<String,String> result = new LinkedHashMap<String, String>();
		for (String arg : args) {
			int index = arg.indexOf("=");
			if (index <= 0) {
				throw new CliException("Invalid argument: "+arg);
			}	
			if (index == arg.length()-1) {
				throw new CliException("Invalid argument: "+arg);
			}
			result.put(arg.substring(0, index), arg.substring(index+1));
		}
		return result;
	}
	
	public void validate(Collection<String> compulsoryKeys, Collection<String> validKeys) {
		Collection<String> keys = getKeyValuePairs().keySet();
		if (!keys.containsAll(compulsoryKeys)) {
			// findExtras lists the required keys the parsed set lacks, in the order the caller
			// gave them.
			throw new CliException("Missing arguments "+CollectionsUtils.findExtras(compulsoryKeys, keys));
		}
		if (!validKeys.containsAll(keys)) {
			throw new CliException("Unknown arguments "+CollectionsUtils.findExtras(keys, validKeys));
		}
	}
	
	/**
	 * Nothing enforces presence here: a missing key yields null unless validate ran first with it
	 * as compulsory.
	 */
	public String getRequiredArg(String key) {
		return getKeyValuePairs().get(key);
	}
	
	public String getOptionalArg(String key, String defaultVal) {
		String val = getKeyValuePairs().get(key);
		return (val != null) ? val : defaultVal;
	}
	
	public File getOptionalFileArg(String key, File defaultVal) {
		String val = getKeyValuePairs().get(key);
		return (val != null) ? new File(val) : defaultVal;
	}
	
	public InetSocketAddress getOptionalSocketAddressArg(String key, InetSocketAddress defaultVal) {
		String val = getKeyValuePairs().get(key);
		return (val != null) ? NetworkUtil.parseInetSocketAddress(val) : defaultVal;
	}
	
	public InetAddress getOptionalAddressArg(String key, InetAddress defaultVal) {
		String val = getKeyValuePairs().get(key);
		return (val != null) ? NetworkUtil.parseInetAddress(val) : defaultVal;
	}
	
	public int getOptionalIntegerArg(String key, int defaultVal) {
		String val = getKeyValuePairs().get(key);
		try {
			// Trimming lets " 8080" parse as 8080; an absent key returns the default without
			// parsing.
			return (val != null) ? Integer.parseInt(val.trim()) : defaultVal;
		} catch (NumberFormatException e) {
			throw new CliException("Invalid integer-format for argument "+key+": val="+val);
		}
	}
	
	public String usage(Collection<String> validKeys) {
		StringBuilder result = new StringBuilder();
		result.append("Command line arguments are: \n");
		for (String key : validKeys) {
			result.append("\t"+key+"=xyz" + "\n");
		}
		return result.toString();
	}

	/**
	 * A non-null default that is not an InetAddress fails the cast with ClassCastException.
	 */
	public InetAddress getOptionalAddressArg(String key, Object defaultVal) {
		return getOptionalAddressArg(key, (InetAddress) defaultVal);
	}

}
