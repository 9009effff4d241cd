document.getElementById("page").dataset.route="sales";
