<#-- A refusal of the services (the exception mapped in struts-uga.xml): the page says why -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<#assign keys = {
  "NoneSystemAdministratorException": "message.common.NoneSystemAdministratorException",
  "RootQgroupUndeletableException": "message.uga.Qgroup.delete.RootQgroupUndeletableException",
  "ParentQgroupUndeletableException": "message.uga.Qgroup.delete.ParentQgroupUndeletableException",
  "LoopedOrganizationException": "validation.Qgroup.LoopedOrganizationException"}>
<@l.page title=action.getText("label.error")>
<p class="error">${action.getText(keys[exception.class.simpleName])}</p>
<p><a href="${request.contextPath}/UGA/Quser/list">${action.getText("label.uga.Quser.list")}</a></p>
</@l.page>
