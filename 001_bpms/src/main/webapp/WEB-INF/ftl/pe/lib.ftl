<#-- Pieces of the process execution pages: <#import "/WEB-INF/ftl/pe/lib.ftl" as pe>.
     pe.ns is the namespace of the page (/PE, or /SP/PE on a smartphone screen). -->
<#assign ns = request.servletPath?starts_with("/SP/")?string("/SP/PE", "/PE")>
<#assign base = request.contextPath>

<#-- a value of process data as a text: dates, users, choices, files (shared files as their download links) -->
<#macro value v>
<#if !v??><#elseif v?is_date>${v?string("yyyy-MM-dd HH:mm")}<#elseif v?is_number>${v?c}<#elseif v?is_enumerable><#list v as i><@value i/><#if i_has_next>, </#if></#list><#elseif (v.processDataInstanceId)??><a href="${base}/PE/File/download?id=${v.id?c}&amp;processDataInstanceId=${v.processDataInstanceId?c}">${v.name?html}</a><#elseif (v.fileName)??>${v.fileName?html}<#elseif (v.name)??>${v.name?html}<#elseif (v.display)??>${v.display?html}<#elseif (v.value)??>${v.value?html}<#else>${v?string?html}</#if>
</#macro>

<#-- the rows of a task table: process, title, task, state, assignee, dates, and the link to the task -->
<#macro workitemTable workitems>
<table class="list">
  <tr><th>${action.getText("label.ProcessInstance.Id")}</th><th>${action.getText("label.ProcessInstance.Title")}</th><th>${action.getText("label.Activity.Name")}</th><th>${action.getText("label.Workitem.State")}</th><th>${action.getText("label.Workitem.AllocatedQuser")}</th><th>${action.getText("label.Workitem.CreateDatetime")}</th><th>${action.getText("label.Workitem.TimeLimitDatetime")}</th></tr>
<#list workitems as w>
  <tr class="workitem" data-id="${w.id?c}">
    <td><a href="${base}/PE/ProcessInstance/view?processInstanceId=${w.processInstance.id?c}">${w.processInstance.idForView?html}</a></td>
    <td>${(w.processInstance.title!)?html}</td>
    <td><#if w.state.name() == "OFFERED"><a href="${base}${ns}/Workitem/accept?workitemId=${w.id?c}">${w.activity.node.name?html}</a><#elseif w.state.active><a href="${base}${ns}/WorkitemForm/view?workitemId=${w.id?c}">${w.activity.node.name?html}</a><#else>${w.activity.node.name?html}</#if></td>
    <td>${action.getText("label.Workitem.State." + w.state.name())}</td>
    <td>${(w.allocatedQuserName!)?html}<#if w.allocatedQgroupName??> (${w.allocatedQgroupName?html})</#if></td>
    <td><#if w.createDatetime??>${w.createDatetime?string("yyyy-MM-dd HH:mm")}</#if></td>
    <td><#if w.timeLimitDatetime??>${w.timeLimitDatetime?string("yyyy-MM-dd HH:mm")}</#if></td>
  </tr>
</#list>
</table>
</#macro>

<#-- the input of one field of a task form, or its value when the task may only read it -->
<#macro field d workitemId live>
<#assign t = d.dataType.name()>
<#if !d.accessibility.writable>
  <#if t == "HTML_PANEL">${d.description}<#elseif t == "DISCUSSION"><pre class="discussion">${(d.value!)?html}</pre><#else><@value d.valueForView!/></#if>
<#elseif t == "STRING" || t == "LIST">
  <#if d.formType.name() == "TEXTAREA" || t == "LIST"><textarea name="${d.fieldName}" rows="4" cols="60">${(d.input!)?html}</textarea><#else><input type="text" name="${d.fieldName}" value="${(d.input!)?html}" size="60"></#if>
<#elseif t == "CURRENCY">
  <input type="text" name="${d.fieldName}" value="${(d.input!)?html}"><#if d.subType.name() != "CURRENCY_YEN">.<input type="text" name="${d.fractionFieldName}" value="${(d.fraction!)?html}" size="2"></#if>
<#elseif t == "DATETIME">
  <input type="text" name="${d.fieldName}" value="${(d.input!)?html}" placeholder="yyyy-mm-dd"> <input type="text" name="${d.timeFieldName}" value="${(d.time!)?html}" size="5" placeholder="hh:mm">
<#elseif t == "SINGLE_SELECT">
  <select name="${d.fieldName}"><option value=""></option><#list d.selectItems![] as i><option value="${i.itemId?c}"<#if (d.input!"") == i.itemId?c> selected</#if>>${i.value?html}</option></#list></select>
<#elseif t == "MULTIPLE_SELECT">
  <#list d.selectItems![] as i><label><input type="checkbox" name="${d.fieldName}" value="${i.itemId?c}"<#if (d.selects![])?seq_contains(i.itemId?c)> checked</#if>>${i.value?html}</label> </#list>
<#elseif t == "SELECT">
  <#assign ft = d.formType.name()>
  <#if ft == "SELECT_QUERY">
  <select name="${d.fieldName}" class="query" data-definition="${d.processDataDefinitionId?c}" data-instance="${d.processInstanceId?c}"><#list (d.value!{})?values as i><option value="${i.value?html}" selected>${i.display?html}</option></#list></select>
  <input type="text" class="query-input" size="20"> <button type="button" onclick="peQuery(this)">${action.getText("label.pe.Item.search")}</button>
  <#elseif ft == "SELECT">
  <select name="${d.fieldName}"><option value=""></option><#list (d.items!{})?values as i><option value="${i.value?html}"<#if d.isSelected(i.value)> selected</#if>>${i.display?html}</option></#list></select>
  <#else>
  <#list (d.items!{})?values as i><label><input type="<#if ft == "CHECKBOX">checkbox<#else>radio</#if>" name="${d.fieldName}" value="${i.value?html}"<#if d.isSelected(i.value)> checked</#if>>${i.display?html}</label> </#list>
  </#if>
<#elseif t == "QUSER">
  <input type="text" name="${d.fieldName}" value="${(d.email!)?html}" placeholder="${action.getText("label.Quser.Email")}">
<#elseif t == "FILE">
  <#if d.valueForView??>${d.valueForView.fileName?html} </#if><input type="file" name="${d.fieldName}">
<#elseif t == "FILE2">
  <span class="files" data-instance="${d.id?c}"><#list d.valueForView![] as f><label><input type="checkbox" name="data[${d.processDataDefinitionNumber?c}].selects" value="${f.id?c}" checked><a href="${base}/PE/File/download?id=${f.id?c}&amp;processDataInstanceId=${d.id?c}">${f.name?html}</a></label><@fileLinks f d.id/> </#list></span>
  <input type="file" name="data[${d.processDataDefinitionNumber?c}].upload" multiple onchange="peUpload(this)">
<#elseif t == "DISCUSSION">
  <pre class="discussion" id="discussion-panel-${d.id?c}">${(d.value!)?html}</pre>
  <textarea name="${d.consoleFieldName}" id="discussion-input-${d.id?c}" rows="2" cols="60"></textarea>
  <#if live><button type="button" class="discussion-send" data-instance="${d.id?c}" onclick="DiscussionClient.send(${d.id?c}, ${workitemId?c})">${action.getText("label.pe.Discussion.send")}</button>
  <span class="discussion-error" id="discussion-error-${d.id?c}"></span></#if>
<#elseif t == "HTML_PANEL">
  ${d.description}
<#else>
  <input type="text" name="${d.fieldName}" value="${(d.input!)?html}">
</#if>
<#if d.accessibility.writable && d.formatMessage?has_content><span class="format">${d.formatMessage?html}</span></#if>
</#macro>

<#-- where a stored file of a task form can be sent: Google Docs when Google Apps is set, Yammer (with a message, peYammer)
     when the user's Yammer account is connected -->
<#macro fileLinks f instance>
<#if action.enableGoogleFunctions> <a href="${base}/PE/File/googleDocs?id=${f.id?c}&amp;processDataInstanceId=${instance?c}">${action.getText("label.pe.File.googleDocs")}</a></#if>
<#if action.yammerConnected> <a href="${base}/PE/Yammer/download?id=${f.id?c}&amp;processDataInstanceId=${instance?c}" onclick="return peYammer(this)">${action.getText("label.pe.File.yammer")}</a></#if>
</#macro>

<#-- a task form's title: a text box when it is writable -->
<#macro titleField form><#if form.titleAccessibility.writable><input type="text" name="title" value="${(form.title!)?html}" size="60"><#else>${(form.title!)?html}</#if></#macro>

<#-- the fields of a task form: title, the process data, the role and the next step when there is a choice -->
<#macro formFields form live=true>
<table class="form">
  <tr><th>${action.getText("label.ProcessInstance.Title")}</th><td><@titleField form/></td></tr>
<#list form.formDatas as d>
<#if d.accessibility.readable || d.accessibility.writable>
  <tr class="data" data-number="${d.processDataDefinitionNumber?c}"><th>${d.name?html}<#if d.required && d.accessibility.writable> *</#if></th><td><@field d form.workitemId live/></td></tr>
</#if>
</#list>
<#if form.executingRoles?has_content>
  <tr><th>${action.getText("label.Workitem.AllocatedQgroup")}</th><td><select name="qgroupId"><#list form.executingRoles as r><option value="${r.qgroupId?c}"<#if (form.qgroupId!0) == r.qgroupId || (!form.qgroupId?? && r.primary)> selected</#if>>${r.qgroupName?html}</option></#list></select></td></tr>
</#if>
<#if form.flows?has_content>
  <tr><th>${action.getText("label.pe.Workitem.Form.flow")}</th><td><#list form.flows as f><label><input type="radio" name="flow" value="${f.toNode.id?c}"<#if (form.flow!0) == f.toNode.id> checked</#if>><#if f.name?has_content>${f.name?html}<#else>${f.toNode.name?html}</#if></label> </#list></td></tr>
</#if>
</table>
</#macro>

<#-- the scripts of a task form: choices from a query (/PE/Item/list), files sent ahead (/PE/File/upload), a file shared
     on Yammer (/PE/Yammer/download), and the live discussion (DWR DiscussionFacade, /js/discussion.js) -->
<#macro formScripts form live=true>
<script>
function peQuery(button) {
  var select = button.parentNode.querySelector("select.query");
  var query = button.parentNode.querySelector("input.query-input").value;
  var request = new XMLHttpRequest();
  request.open("GET", "${base}/PE/Item/list?processDataDefinitionId=" + select.getAttribute("data-definition")
    + "&processInstanceId=" + select.getAttribute("data-instance") + "&query=" + encodeURIComponent(query));
  request.onload = function () {
    Array.prototype.forEach.call(select.querySelectorAll("option:not(:checked)"), function (o) { select.removeChild(o); });
    Array.prototype.forEach.call(request.responseXML.getElementsByTagName("item"), function (item) {
      var option = document.createElement("option");
      option.value = item.getAttribute("value");
      option.textContent = item.getAttribute("display");
      select.appendChild(option);
    });
  };
  request.send();
}
function peUpload(input) {
  var files = input.parentNode.querySelector(".files");
  var data = new FormData();
  Array.prototype.forEach.call(input.files, function (f) { data.append("files", f); });
  data.append("processDataInstanceId", files.getAttribute("data-instance"));
  var request = new XMLHttpRequest();
  request.open("POST", "${base}/PE/File/upload");
  request.onload = function () {
    var refused = new DOMParser().parseFromString(request.responseText, "text/html").getElementById("refused");
    if (refused) { alert(refused.textContent); return; }
    var name = input.name.replace("upload", "selects");
    JSON.parse(request.responseText).forEach(function (f) {
      var label = document.createElement("label");
      label.innerHTML = '<input type="checkbox" checked>';
      label.firstChild.name = name;
      label.firstChild.value = f.id;
      label.appendChild(document.createTextNode(f.name + " "));
      files.appendChild(label);
    });
    input.value = "";
  };
  request.send(data);
}
function peYammer(link) {
  var message = prompt("${action.getText("message.pe.File.yammer.prompt")?js_string}");
  if (message) {
    var request = new XMLHttpRequest();
    request.open("POST", link.href.split("?")[0]);
    request.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
    request.onload = function () { alert(request.status == 204 ? "${action.getText("message.pe.File.yammer.posted")?js_string}" : "${action.getText("message.pe.File.yammer.failed")?js_string}"); };
    request.send(link.href.split("?")[1] + "&message=" + encodeURIComponent(message));
  }
  return false;
}
</script>
<#if live && form.formDatas?has_content>
<#assign discussions = []>
<#list form.formDatas as d><#if d.dataType.name() == "DISCUSSION" && d.accessibility.writable><#assign discussions = discussions + [d]></#if></#list>
<#if discussions?has_content>
<script src="${base}/dwr/engine.js"></script>
<script src="${base}/dwr/interface/DiscussionFacade.js"></script>
<script src="${base}/js/discussion.js"></script>
<script>
DiscussionClient.messages = {
  error: "${action.getText("message.pe.Discussion.error")?js_string}",
  error_finished: "${action.getText("message.pe.Discussion.error_finished")?js_string}",
  error_session: "${action.getText("message.pe.Discussion.error_session")?js_string}",
  error_maxlength: "${action.getText("message.pe.Discussion.error_maxlength")?js_string}"
};
<#list discussions as d>DiscussionClient.start(${d.id?c}, ${form.workitemId?c});
</#list></script>
</#if>
</#if>
</#macro>

<#-- what else can be done with a task: return it or delegate it, or, on a team task (which can be neither), see who works on it -->
<#macro workitemActions w>
<div class="actions">
<#if w.swimlaneInstance.swimlane.swimlaneType.name() == "TEAM">  <a href="${base}/PE/Workitem/executingUsers?workitemId=${w.id?c}">${action.getText("label.pe.Workitem.executingUsers")}</a>
<#else>  <form method="post" action="${base}${ns}/Workitem/returnWorkitem" class="inline"><input type="hidden" name="workitemId" value="${w.id?c}"><button type="submit">${action.getText("label.pe.Workitem.return")}</button></form>
  <a href="${base}${ns}/Workitem/delegateEdit?workitemId=${w.id?c}">${action.getText("label.pe.Workitem.delegate")}</a>
</#if>
</div>
</#macro>

<#-- the task's runtime note, shared by everyone who works on this task of the process model (/PE/ActivityBoard) -->
<#macro activityBoard w>
<h2>${action.getText("label.pe.ActivityBoard")}</h2>
<textarea id="activityBoard" rows="3" cols="60"></textarea>
<button type="button" onclick="peBoard('update')">${action.getText("label.pe.ActivityBoard.update")}</button>
<script>
function peBoard(method) {
  var request = new XMLHttpRequest();
  request.open("POST", "${base}/PE/ActivityBoard/" + method);
  request.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
  request.onload = function () { document.getElementById("activityBoard").value = request.responseText; };
  request.send("processModelInfoId=${w.processInstance.processModelInfo.id?c}&nodeNumber=${w.activity.node.nodeNumber?c}"
    + (method == "update" ? "&comment=" + encodeURIComponent(document.getElementById("activityBoard").value) : ""));
}
peBoard("view");
</script>
</#macro>
