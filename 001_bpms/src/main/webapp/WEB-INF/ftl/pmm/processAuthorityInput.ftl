<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<#assign info = action.processModelInfo>
<#assign types = statics["com.pelvirio.bpms.core.model.ProcessAuthority$Type"].values()>
<@l.page title=action.getText("label.pmm.ProcessAuthority.add") + " - " + info.name>
<form method="post" action="${base}/PMM/ProcessAuthority/add">
<input type="hidden" name="processModelInfoId" value="${info.id?c}">
<p><label>${action.getText("label.pmm.ProcessAuthority.type")} <select name="authorityTypeId">
<#list types as t><option value="${t.ordinal()}"<#if (action.authorityTypeId!0) == t.ordinal()> selected</#if>>${action.getText(t.messageKey())}</option></#list>
</select></label></p>
<fieldset><legend>${action.getText("label.pmm.ProcessAuthority.toQuser")}</legend>
<p><label>${action.getText("label.pmm.ProcessAuthority.quserMailbox")} <input type="text" name="quserMailbox" size="50" placeholder="&quot;Name&quot; &lt;name@example.com&gt;"></label></p>
<p><input type="submit" name="toQuser" value="${action.getText("label.pmm.ProcessAuthority.add")}"></p>
</fieldset>
<fieldset><legend>${action.getText("label.pmm.ProcessAuthority.toQgroup")}</legend>
<p><label>${action.getText("label.pmm.ProcessAuthority.qgroupId")} <input type="text" name="qgroupId"></label>
<label><input type="checkbox" name="leader" value="true"> ${action.getText("label.Membership.Role.Leader")}</label>
<label><input type="checkbox" name="containsDescendants" value="true"> ${action.getText("label.pmm.ProcessAuthority.containsDescendants")}</label></p>
<p><input type="submit" name="toQgroup" value="${action.getText("label.pmm.ProcessAuthority.add")}"></p>
</fieldset>
</form>
<p><a href="${base}/PMM/ProcessAuthority/list?processModelInfoId=${info.id?c}">${action.getText("label.pmm.back")}</a></p>
</@l.page>
