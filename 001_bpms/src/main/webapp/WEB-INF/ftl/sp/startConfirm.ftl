<#-- Smartphone: start this process? -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/pe/lib.ftl" as pe>
<#assign a = action.startableActivity>
<@l.page title=action.getText("label.pe.ProcessInstance.start")>
<p id="confirm">${action.getText("message.pe.ProcessInstance.startConfirm", [a.processModelInfoName, a.nodeName])}</p>
<form method="post" action="${pe.base}/SP/PE/ProcessInstance/start">
  <input type="hidden" name="activityId" value="${a.id?c}">
  <button type="submit">${action.getText("label.pe.ProcessInstance.start")}</button>
</form>
<p><a href="${pe.base}/SP/PE/ProcessModel/list">${action.getText("menu.pe")}</a></p>
</@l.page>
