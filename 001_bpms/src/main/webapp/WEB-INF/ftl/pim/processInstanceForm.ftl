<#-- correct the process data of an instance: text fields, choices and stored files are edited here, other data is shown -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/or/lib.ftl" as or>
<#assign form = action.model>
<@l.page title=action.getText("label.pim.ProcessInstanceForm.edit")>
<@or.menu "pim"/>
<p>${action.getText("label.ProcessInstance.Id")}: ${form.processInstance.idForView?html} / ${action.getText("label.ProcessInstance.Title")}: ${(form.title!)?html}</p>
<form method="post" action="${request.contextPath}/PIM/ProcessInstanceForm/save">
<input type="hidden" name="processInstanceId" value="${form.processInstanceId?c}">
<table class="view">
<#list form.data?values as d>
<#if d.accessibility.readable || d.accessibility.writable>
<tr class="formData"><th><label for="${d.fieldId}">${d.name?html}</label></th><td>
<#if d.accessibility.writable && d.fieldName?ends_with(".input")>
<#if d.formType?? && d.formType.name() == "TEXTAREA"><textarea id="${d.fieldId}" name="${d.fieldName}" rows="4" cols="60">${(d.input!)?html}</textarea><#else><input id="${d.fieldId}" name="${d.fieldName}" value="${(d.input!)?html}" size="40"></#if>
<#if d.formatMessage?has_content> <span class="format">${d.formatMessage?html}</span></#if>
<#elseif d.accessibility.writable && d.items?? && d.fieldName?ends_with(".selects")>
<#list d.items?values as item><label><input type="checkbox" name="${d.fieldName}" value="${item.value?html}"<#if d.isSelected(item.value)> checked</#if>> ${item.display?html}</label> </#list>
<#elseif d.accessibility.writable && d.dataType.name() == "FILE2">
<#list d.valueForView![] as f><label><input type="checkbox" name="data[${d.processDataDefinitionNumber?c}].selects" value="${f.id?c}" checked><@or.value f/></label> </#list>
<#elseif d.valueForView??><@or.value d.valueForView/>
</#if>
</td></tr>
</#if>
</#list>
</table>
<p><input type="submit" value="${action.getText("label.pim.ProcessInstanceForm.save")}">
<a href="${request.contextPath}/PIM/ProcessInstance/view?processInstanceId=${form.processInstanceId?c}">${action.getText("label.or.back")}</a></p>
</form>
</@l.page>
