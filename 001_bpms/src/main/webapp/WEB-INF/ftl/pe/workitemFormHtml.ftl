<#-- The task form with the model's own HTML design: the design's body, into whose places (data-title, data-N) this page's
     script moves each field's input of the normal form (pe.field); the fields the design doesn't place stay hidden, and
     all are sent as the normal form sends them, to /API/PE/WorkitemForm/save. -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/pe/lib.ftl" as pe>
<#assign form = action.model>
<#assign w = form.workitem>
<@l.page title=w.activity.node.name>
<link rel="stylesheet" href="${pe.base}/PE/WorkitemForm/style?workitemId=${w.id?c}">
<p><a href="${pe.base}/PE/ProcessInstance/view?processInstanceId=${w.processInstance.id?c}">${w.processInstance.idForView?html} ${w.processInstance.processModelInfo.name?html}</a>
  <a href="${pe.base}/PE/ActivityFormDesign/view?processModelId=${w.processInstance.processModel.id?c}&amp;nodeNumber=${w.activity.node.nodeNumber?c}&amp;type=1">${action.getText("label.pe.ActivityFormDesign")}</a></p>
<@pe.workitemActions w/>
<#if action.enableGoogleFunctions><p><a href="${pe.base}/PE/GoogleCalendar/addWorkitem?workitemId=${w.id?c}">${action.getText("label.pe.Workitem.googleCalendar")}</a></p></#if>
<form id="workitemForm">
<div id="design">${action.formDesign.body!}</div>
<div id="fields" hidden>
  <div id="field-title"><@pe.titleField form/></div>
<#list form.formDatas as d><#if d.accessibility.readable || d.accessibility.writable>
  <div id="field-${d.processDataDefinitionNumber?c}"><@pe.field d form.workitemId true/></div>
</#if></#list>
</div>
<ul id="errors" class="error"></ul>
<p><button type="button" onclick="peSave(true)">${action.getText("label.pe.Workitem.Form.saveOnly")}</button>
  <button type="button" onclick="peSave(false)">${action.getText("label.pe.Workitem.Form.submit")}</button></p>
</form>
<@pe.activityBoard w/>
<@pe.formScripts form/>
<script>
var workitemId = ${w.id?c};
Array.prototype.forEach.call(document.querySelectorAll("#fields > div"), function (field) {
  var place = document.getElementById(field.id.replace("field-", "data-"));
  if (place) place.appendChild(field);
});
function peSave(saveOnly) {
  var data = new FormData(document.getElementById("workitemForm"));
  data.append("workitemId", workitemId);
  data.append("saveOnly", saveOnly);
  var request = new XMLHttpRequest();
  request.open("POST", "${pe.base}/API/PE/WorkitemForm/save");
  request.onload = function () {
    var xml = request.responseXML;
    if (xml && xml.documentElement.getAttribute("success") == "false") {
      var errors = document.getElementById("errors");
      errors.innerHTML = "";
      Array.prototype.forEach.call(xml.getElementsByTagName("detail"), function (detail) {
        var li = document.createElement("li");
        li.textContent = detail.textContent;
        errors.appendChild(li);
      });
    } else {
      location.href = saveOnly ? location.href : "${pe.base}/PE/Workitem/list";
    }
  };
  request.send(data);
}
</script>
</@l.page>
