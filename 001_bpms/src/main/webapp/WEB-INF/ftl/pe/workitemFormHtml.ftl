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
function peChild(node, name) {
  return Array.prototype.filter.call(node.childNodes, function (c) { return c.nodeName == name; })[0];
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
      var value = peChild(data, "value");
      var text = value ? value.textContent : "";
      var type = peText(data, "data-type");
      var writable = peText(data, "accessibility") == "2" || peText(data, "accessibility") == "3";
      if (writable && type == "14") {
        Array.prototype.forEach.call(value ? value.getElementsByTagName("qfile") : [], function (f) {
          var label = document.createElement("label");
          label.innerHTML = '<input type="checkbox" checked><a></a> ';
          label.firstChild.name = "data[" + data.getAttribute("number") + "].selects";
          label.firstChild.value = f.getAttribute("id");
          label.querySelector("a").href = "${pe.base}/PE/File/download?id=" + f.getAttribute("id") + "&processDataInstanceId=" + peText(data, "data-instance-id");
          label.querySelector("a").textContent = peText(f, "name");
          div.appendChild(label);
        });
      } else if (writable && (type == "3" || type == "4" || type == "11")) {
        var select = document.createElement("select");
        select.name = "data[" + data.getAttribute("number") + "].selects";
        select.multiple = type != "3";
        if (type == "3") select.appendChild(document.createElement("option"));
        [peChild(data, "items"), value].forEach(function (list) {
          Array.prototype.forEach.call(list ? list.getElementsByTagName("item") : [], function (item) {
            var key = item.getAttribute("value") || item.getAttribute("id");
            var option = Array.prototype.filter.call(select.options, function (o) { return o.value == key; })[0];
            if (!option) {
              option = document.createElement("option");
              option.value = key;
              option.textContent = item.getAttribute("display") || peText(item, "value");
              select.appendChild(option);
            }
            if (list == value) option.selected = true;
          });
        });
        div.appendChild(select);
      } else if (writable && type != "6") {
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
  Array.prototype.forEach.call(form.querySelectorAll("input[name], textarea[name], select[name]"), function (e) {
    Array.prototype.forEach.call(e.options || (e.type != "checkbox" || e.checked ? [e] : []), function (o) {
      if (o == e || o.selected) params.push(encodeURIComponent(e.name) + "=" + encodeURIComponent(o.value));
    });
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
