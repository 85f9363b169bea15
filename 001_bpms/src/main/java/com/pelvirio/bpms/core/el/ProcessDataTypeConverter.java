/*
 * Extends the SpEL standard type converter so that expressions can turn process data views and
 * strings into BigDecimalOperand values, and so that a TypedValue passed as a value is unwrapped
 * before conversion. A shared conversion service holding the two custom converters is tried first,
 * and the standard conversion handles everything else.
 */
package com.pelvirio.bpms.core.el;

import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.support.GenericConversionService;
import org.springframework.expression.TypedValue;
import org.springframework.expression.spel.support.StandardTypeConverter;

public class ProcessDataTypeConverter extends StandardTypeConverter {

	/**
	 * Shared by every instance and built by the first constructor call, under a lock on the class
	 * so that concurrent constructions do not create it twice.
	 */
	private static GenericConversionService processDataConversionService;
	public ProcessDataTypeConverter(){
		
		synchronized(ProcessDataTypeConverter.class){
			if(processDataConversionService == null){
				processDataConversionService = new GenericConversionService();
				processDataConversionService.addConverter(new ProcessDataViewConverter(processDataConversionService));
				processDataConversionService.addConverter(new StringToBigDecimalConverter(processDataConversionService));				
			}
		}	
	}
	@Override
	public boolean canConvert(TypeDescriptor sourceType, TypeDescriptor targetType){
		
		if(processDataConversionService.canConvert(sourceType, targetType)
				|| super.canConvert(sourceType, targetType)
				|| sourceType.getType() == TypedValue.class){
			return true;
		}else{
			return false;
		}
	}
	@Override
	public Object convertValue(
			Object value,
			TypeDescriptor sourceType,
			TypeDescriptor targetType){

		// A TypedValue is unwrapped and converted again with its own value and descriptor, so
		// nested wrappers are peeled one level per call until a plain value is reached.
		if(sourceType != null && sourceType.getType() == TypedValue.class){
			TypedValue innerTypedValue = (TypedValue)value;
			return this.convertValue(
					innerTypedValue.getValue(),
					innerTypedValue.getTypeDescriptor(),
					targetType);
		}else if(processDataConversionService.canConvert(sourceType, targetType)){
			return processDataConversionService.convert(value, sourceType, targetType);
		}else{
			return super.convertValue(value, sourceType, targetType);
		}
	}
}
