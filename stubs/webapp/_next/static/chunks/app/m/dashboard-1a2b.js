document.getElementById("page").dataset.route="dashboard";
