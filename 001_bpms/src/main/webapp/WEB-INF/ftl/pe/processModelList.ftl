<#-- The processes the user can start, by category. The list comes from /API/PE/ProcessModel/list. -->
<#import "/WEB-INF/ftl/layout.ftl" as l>
<#import "/WEB-INF/ftl/pe/lib.ftl" as pe>
<@l.page title=action.getText("menu.pe")>
<#if action.instanceExceeding><div class="warning" id="instanceExceeding">${action.getText("message.pe.ProcessModel.instanceExceeding")}</div></#if>
<p><select id="option" onchange="peList()"><#list action.options as o><option value="${o.key?html}"<#if o.isSelected> selected</#if>>${o.value?html}</option></#list></select></p>
<form method="post" action="${pe.base}/PE/ProcessInstance/batchStart">
<table class="list" id="startable">
  <tr><th></th><th>${action.getText("label.ProcessModelInfo.Name")}</th><th>${action.getText("label.ProcessModelInfo.Category")}</th><th>${action.getText("label.Activity.Name")}</th><th></th></tr>
</table>
<p><button type="submit">${action.getText("label.pe.ProcessInstance.batchStart")}</button></p>
</form>
<script>
function peList() {
  var option = document.getElementById("option").value;
  var request = new XMLHttpRequest();
  request.open("GET", "${pe.base}/API/PE/ProcessModel/list?option=" + encodeURIComponent(option));
  request.onload = function () {
    var table = document.getElementById("startable");
    while (table.rows.length > 1) table.deleteRow(1);
    JSON.parse(request.responseText).startableActivities.forEach(function (a) {
      var row = table.insertRow(-1);
      row.insertCell(-1).innerHTML = '<input type="checkbox" name="activityIds" value="' + a.id + '">';
      var link = document.createElement("a");
      link.href = "${pe.base}/PE/ProcessModel/view?processModelId=" + a.processModelId;
      link.textContent = a.processModelInfoName;
      row.insertCell(-1).appendChild(link);
      row.insertCell(-1).textContent = a.processModelInfoCategory || "";
      row.insertCell(-1).textContent = a.nodeName;
      row.insertCell(-1).innerHTML = '<button type="submit" formaction="${pe.base}/PE/ProcessInstance/start" name="activityId" value="' + a.id + '">${action.getText("label.pe.ProcessInstance.start")?js_string}</button>';
    });
  };
  request.send();
}
peList();
</script>
</@l.page>
