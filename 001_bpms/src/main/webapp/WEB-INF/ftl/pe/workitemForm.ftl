<#-- The task form (normal): the process data the task may read or write, saved as a draft or submitted; the task's
     runtime note (ActivityBoard); returning, delegating the task. -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/pe/lib.ftl" as pe>
<#assign form = action.model>
<#assign w = form.workitem>
<@l.page title=w.activity.node.name>
<p><a href="${pe.base}/PE/ProcessInstance/view?processInstanceId=${w.processInstance.id?c}">${w.processInstance.idForView?html} ${w.processInstance.processModelInfo.name?html}</a>
<#if action.workitemApiKey??>  <a href="${pe.base}/API/PE/WorkitemForm/viewXml?workitemId=${w.id?c}&amp;key=${action.workitemApiKey?url}" id="formXml">${action.getText("label.pe.Workitem.Form.xml")}</a></#if></p>
<@pe.workitemActions w/>
<#if action.enableGoogleFunctions><p><a href="${pe.base}/PE/GoogleCalendar/addWorkitem?workitemId=${w.id?c}">${action.getText("label.pe.Workitem.googleCalendar")}</a></p></#if>
<form method="post" action="${pe.base}/PE/WorkitemForm/save" enctype="multipart/form-data" id="workitemForm">
  <input type="hidden" name="workitemId" value="${form.workitemId?c}">
<@pe.formFields form/>
  <p><button type="submit" name="saveOnly" value="true">${action.getText("label.pe.Workitem.Form.saveOnly")}</button>
    <button type="submit" name="saveOnly" value="false">${action.getText("label.pe.Workitem.Form.submit")}</button></p>
</form>
<@pe.activityBoard w/>
<@pe.formScripts form/>
</@l.page>
