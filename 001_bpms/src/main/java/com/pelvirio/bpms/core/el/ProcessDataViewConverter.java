/*
 * Converts a process data view into a BigDecimalOperand for expression arithmetic. It is
 * registered in the conversion service shared by the SpEL type converter.
 */
package com.pelvirio.bpms.core.el;

import com.google.common.collect.Sets;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessDataView;

import java.math.BigDecimal;
import java.util.Set;

import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.ConditionalGenericConverter;

public class ProcessDataViewConverter implements ConditionalGenericConverter {

	private final ConversionService conversionService;

	public ProcessDataViewConverter(ConversionService conversionService){
		this.conversionService = conversionService;
	}
	
	@Override
	public Set<ConvertiblePair> getConvertibleTypes() {
		return Sets.newHashSet(
				new ConvertiblePair(ProcessDataView.class, BigDecimalOperand.class));
	}

	@Override
	public boolean matches(TypeDescriptor sourceType, TypeDescriptor targetType) {

		// The convertible pair already limits the source and the target, so it always applies.
		return true;
	}

	@Override
	public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {

		// A null source gives null without touching the view.
		if(source == null){
			return null;
		}
		
		ProcessDataView pdv = (ProcessDataView)source;
		// Only a DECIMAL view has its raw value cast to BigDecimal and wrapped; a view of any
		// other data type converts to null, not an error, so the expression receives a null
		// operand.
		if(pdv.getDataType() == ProcessDataDefinition.DataType.DECIMAL){
			return new BigDecimalOperand((BigDecimal)pdv.getRawValue());
		}else{
			// 未対応の場合はnullを返す。
			return null;
		}
	}
}
