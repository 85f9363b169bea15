/*
 * Turns strings into BigDecimalOperand values so that text can serve as a decimal operand in
 * expressions. It sits in the shared conversion service beside the process data view converter.
 */
package com.pelvirio.bpms.core.el;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.ConditionalGenericConverter;

public class StringToBigDecimalConverter implements ConditionalGenericConverter {

	private static final Logger log = LoggerFactory.getLogger(StringToBigDecimalConverter.class);
	private final ConversionService conversionService;
	
	public StringToBigDecimalConverter(ConversionService conversionService){
		this.conversionService = conversionService;
	}

	@Override
	public Set<ConvertiblePair> getConvertibleTypes() {

		return Sets.newHashSet(
				new ConvertiblePair(String.class, BigDecimalOperand.class));
	}

	@Override
	public boolean matches(TypeDescriptor sourceType, TypeDescriptor targetType){

		// The convertible pair already limits the source and the target, so it always applies.
		return true;
	}
	
	@Override
	public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {

		// A null string converts to null instead of failing.
		if(source == null){
			return null;
		}

		String srcString = (String)source;

		try{
			// Uses the BigDecimal string constructor, so "12.50" becomes 12.50 with scale 2 and
			// "1e3" is accepted, while "abc" or " 1" throws and is handled below.
			return new BigDecimalOperand(new BigDecimal(srcString));
		}catch(NumberFormatException e){
			
			// 数値に変換できない文字列は警告を出してnullとして扱う。
			log.warn("invalid decimal number: " + srcString, e);
			return null;
		}
	}
}
