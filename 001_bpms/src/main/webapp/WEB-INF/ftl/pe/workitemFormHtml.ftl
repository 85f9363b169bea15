<#-- The task form with the model's own HTML design: the design's body, its fields filled in by this page's script from
     /API/PE/WorkitemForm/viewXml and sent to /API/PE/WorkitemForm/save. -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/pe/lib.ftl" as pe>
<#assign w = action.model.workitem>
<@l.page title=w.activity.node.name>
<link rel="stylesheet" href="${pe.base}/PE/WorkitemForm/style?workitemId=${w.id?c}">
<p><a href="${pe.base}/PE/ProcessInstance/view?processInstanceId=${w.processInstance.id?c}">${w.processInstance.idForView?html} ${w.processInstance.processModelInfo.name?html}</a>
  <a href="${pe.base}/PE/ActivityFormDesign/view?processModelId=${w.processInstance.processModel.id?c}&amp;nodeNumber=${w.activity.node.nodeNumber?c}&amp;type=1">${action.getText("label.pe.ActivityFormDesign")}</a></p>
<@pe.workitemActions w/>
<#if action.enableGoogleFunctions><p><a href="${pe.base}/PE/GoogleCalendar/addWorkitem?workitemId=${w.id?c}">${action.getText("label.pe.Workitem.googleCalendar")}</a></p></#if>
<form id="workitemForm">
<div id="design">${action.formDesign.body!}</div>
<ul id="errors" class="error"></ul>
<p><button type="button" onclick="peSave(true)">${action.getText("label.pe.Workitem.Form.saveOnly")}</button>
  <button type="button" onclick="peSave(false)">${action.getText("label.pe.Workitem.Form.submit")}</button></p>
</form>
<@pe.activityBoard w/>
<script>
var workitemId = ${w.id?c};
function peText(node, name) {
  var e = node.getElementsByTagName(name)[0];
  return e ? e.textContent : "";
}
function peLoad() {
  var request = new XMLHttpRequest();
  request.open("GET", "${pe.base}/API/PE/WorkitemForm/viewXml?workitemId=" + workitemId);
  request.onload = function () {
    var xml = request.responseXML;
    var title = document.getElementById("data-title");
    if (title) title.innerHTML = '<input type="text" name="title" size="60">', title.firstChild.value = peText(xml.documentElement, "title");
    Array.prototype.forEach.call(xml.getElementsByTagName("form-data"), function (data) {
      var div = document.getElementById("data-" + data.getAttribute("number"));
      if (!div) return;
      var value = data.getElementsByTagName("value")[0];
      var text = value ? value.textContent : "";
      if (peText(data, "accessibility") == "2" || peText(data, "accessibility") == "3") {
        var input = document.createElement(text.indexOf("\n") >= 0 ? "textarea" : "input");
        input.name = "data[" + data.getAttribute("number") + "].input";
        input.value = text;
        div.appendChild(input);
      } else {
        div.textContent = text;
      }
    });
  };
  request.send();
}
function peSave(saveOnly) {
  var form = document.getElementById("workitemForm");
  var params = ["workitemId=" + workitemId, "saveOnly=" + saveOnly];
  Array.prototype.forEach.call(form.querySelectorAll("input[name], textarea[name]"), function (e) {
    params.push(encodeURIComponent(e.name) + "=" + encodeURIComponent(e.value));
  });
  var request = new XMLHttpRequest();
  request.open("POST", "${pe.base}/API/PE/WorkitemForm/save");
  request.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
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
  request.send(params.join("&"));
}
peLoad();
</script>
</@l.page>
