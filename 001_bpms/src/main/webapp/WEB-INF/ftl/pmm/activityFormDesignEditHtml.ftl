<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<#assign pm = action.processModel>
<@l.page title=action.getText("label.pmm.ActivityFormDesign.editHtml") + " - " + pm.processModelInfo.name>
<form method="post" action="${base}/PMM/ActivityFormDesign/update">
<input type="hidden" name="processModelId" value="${pm.id?c}">
<#if action.nodeNumber??><input type="hidden" name="nodeNumber" value="${action.nodeNumber?c}"></#if>
<input type="hidden" name="type" value="1">
<p><textarea name="formXml" rows="25" cols="120">${(action.formXml!)?html}</textarea></p>
<p><input type="submit" value="${action.getText("label.pmm.save")}"></p>
</form>
<p><a href="${base}/PMM/ActivityFormDesign/viewDefaultHtml?processModelId=${pm.id?c}">${action.getText("label.pmm.ActivityFormDesign.defaultHtml")}</a>
 | <a href="${base}/PMM/ActivityFormDesign/edit?processModelId=${pm.id?c}">${action.getText("label.pmm.back")}</a></p>
</@l.page>
