<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign base = request.contextPath>
<#assign pm = action.processModel>
<@l.page title=action.getText("label.pmm.ActivityFormDesign") + " - " + pm.processModelInfo.name + pm.versionForView>
<table id="formDesigns">
<tr><th>${action.getText("label.Node.NodeNumber")}</th><th>${action.getText("label.Activity.Name")}</th><th></th></tr>
<tr><td></td><td>${action.getText("label.pmm.ActivityFormDesign.standard")}</td>
<td><a href="${base}/PMM/ActivityFormDesign/editHtml?processModelId=${pm.id?c}">${action.getText("label.pmm.ActivityFormDesign.editHtml")}</a>
 <a href="${base}/PMM/ActivityFormDesign/view?processModelId=${pm.id?c}&amp;type=1">${action.getText("label.pmm.ActivityFormDesign.view")}</a></td></tr>
<#list pm.nodes as n><#if n.nodeType.name() == "ACTIVITY" && n.nodeNumber??>
<tr><td>${n.nodeNumber?c}</td><td>${(n.name!)?html}</td>
<td><a href="${base}/PMM/ActivityFormDesign/editHtml?processModelId=${pm.id?c}&amp;nodeNumber=${n.nodeNumber?c}">${action.getText("label.pmm.ActivityFormDesign.editHtml")}</a>
 <a href="${base}/PMM/ActivityFormDesign/view?processModelId=${pm.id?c}&amp;nodeNumber=${n.nodeNumber?c}&amp;type=1">${action.getText("label.pmm.ActivityFormDesign.view")}</a>
 <a href="${base}/PMM/ActivityBoard/view?processModelId=${pm.id?c}&amp;nodeNumber=${n.nodeNumber?c}">${action.getText("label.pmm.ActivityBoard")}</a></td></tr>
</#if></#list>
</table>
<p><a href="${base}/PMM/ProcessModelVersion/edit?processModelId=${pm.id?c}">${action.getText("label.pmm.ProcessModelVersion.edit")}</a>
 | <a href="${base}/PMM/ProcessModel/view?processModelId=${pm.id?c}">${action.getText("label.pmm.back")}</a></p>
</@l.page>
