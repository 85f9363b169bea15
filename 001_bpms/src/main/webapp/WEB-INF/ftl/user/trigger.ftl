<#-- When mail tells the user about tasks: for the user's own tasks and for the group's -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<@l.page title=action.getText("label.user.Trigger")>
<#include "/WEB-INF/ftl/user/menu.ftl">
<form method="post" action="${request.contextPath}/User/Trigger/update">
<h2>${action.getText("label.user.Trigger.normal")}</h2>
<#list action.triggerTypeList as t>
<p><label><input type="checkbox" name="triggerTypes" value="${t.name()}"<#if action.triggerTypes.contains(t)> checked</#if>> ${action.getText("label.QuserTrigger.TriggerType." + t.name())}</label></p>
</#list>
<h2>${action.getText("label.user.Trigger.team")}</h2>
<#list action.teamTriggerTypeList as t>
<p><label><input type="checkbox" name="teamTriggerTypes" value="${t.name()}"<#if action.teamTriggerTypes.contains(t)> checked</#if>> ${action.getText("label.QuserTrigger.TriggerType." + t.name())}</label></p>
</#list>
<p><input type="submit" value="${action.getText("label.user.save")}"></p>
</form>
</@l.page>
