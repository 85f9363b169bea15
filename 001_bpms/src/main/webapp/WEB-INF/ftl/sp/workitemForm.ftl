<#-- Smartphone: the task form, saved as a draft or submitted (saveWithValidation). -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/pe/lib.ftl" as pe>
<#assign form = action.model>
<#assign w = form.workitem>
<@l.page title=w.activity.node.name>
<p><a href="${pe.base}/PE/ProcessInstance/view?processInstanceId=${w.processInstance.id?c}">${w.processInstance.idForView?html} ${w.processInstance.processModelInfo.name?html}</a></p>
<@pe.workitemActions w/>
<form method="post" action="${pe.base}/SP/PE/WorkitemForm/saveWithValidation" enctype="multipart/form-data" id="workitemForm">
  <input type="hidden" name="workitemId" value="${form.workitemId?c}">
<@pe.formFields form false/>
  <p><button type="submit" name="saveOnly" value="true">${action.getText("label.pe.Workitem.Form.saveOnly")}</button>
    <button type="submit" name="saveOnly" value="false">${action.getText("label.pe.Workitem.Form.submit")}</button></p>
</form>
<@pe.formScripts form false/>
</@l.page>
