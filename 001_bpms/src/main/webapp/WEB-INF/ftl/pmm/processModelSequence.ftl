<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<@l.page title=action.getText("label.pmm.ProcessModelSequence")>
<form method="post" action="${base}/PMM/ProcessModelSequence/edit">
<input type="hidden" name="processModelInfoId" value="${action.processModelInfoId?c}">
<p>${action.getText("label.pmm.ProcessModelSequence.nextValue")}: <input type="text" name="nextValue" value="${(action.nextValue?c)!}">
<label><input type="checkbox" name="changeNextValue" value="true"> ${action.getText("label.pmm.ProcessModelSequence.changeNextValue")}</label></p>
<p><label>${action.getText("label.pmm.ProcessModelSequence.initValue")} <input type="text" name="initValue" value="${(action.initValue?c)!}"></label></p>
<p><label>${action.getText("label.pmm.ProcessModelSequence.refreshType")} <select name="refreshType">
<#list ["NONE", "DAILY", "MONTHLY", "YEARLY"] as t><option value="${t}"<#if action.refreshType == t> selected</#if>>${action.getText("label.pmm.ProcessModelSequence.refreshType." + t)}</option></#list>
</select></label></p>
<p><input type="submit" value="${action.getText("label.pmm.save")}"></p>
</form>
<p><a href="${base}/PMM/ProcessModel/view?processModelInfoId=${action.processModelInfoId?c}">${action.getText("label.pmm.back")}</a></p>
</@l.page>
