<#-- Test data: a CSV of starts and inputs (header line, then one process a line) for a process model. -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/pe/lib.ftl" as pe>
<@l.page title=action.getText("label.pe.ForTest")>
<#if request.servletPath?ends_with("/setup")><p class="message" id="done">${action.getText("message.pe.ForTest.done")}</p></#if>
<form method="post" action="${pe.base}/PE/ForTest/setup" enctype="multipart/form-data">
  <p><label>${action.getText("label.pe.ForTest.processModelId")} <input type="text" name="processModelId"></label></p>
  <p><label>${action.getText("label.pe.ForTest.testDataFile")} <input type="file" name="testDataFile"></label></p>
  <p><label>${action.getText("label.pe.ForTest.uploadFile")} <input type="file" name="uploadFile"></label></p>
  <p><button type="submit">${action.getText("label.pe.ForTest.setup")}</button></p>
</form>
</@l.page>
