<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1, user-scalable=no">
<title>Puzzle</title>
<style>
  body { margin: 0; background: #fff8e1; font-family: sans-serif; }
  #board { position: relative; margin: 8px auto; }
  .piece { position: absolute; box-sizing: border-box; border: 1px solid #fff; background-repeat: no-repeat; }
  .piece.round { border-radius: 6px; }
  .piece.selected { border: 3px solid #ff7043; }
  #preview { display: block; margin: 8px auto 0 auto; max-width: 30%; max-height: 90px; }
</style>
</head>
<body>
<img id="preview" alt="">
<div id="board"></div>
<script>
  // Settings come from the app through the AndroidFunction bridge.
  var amount = parseInt(AndroidFunction.getAmountOfPuzzles(), 10);
  var url = AndroidFunction.getPuzzleUrl();
  var rotate = AndroidFunction.getPuzzleRotate() === "true";
  var blocks = AndroidFunction.getPuzzleType() === "true";
  var grids = { 12: [4, 3], 24: [6, 4], 40: [8, 5], 54: [9, 6] };
  var board = document.getElementById("board");
  var preview = document.getElementById("preview");
  var pieces = [], selected = null, solved = false, cols, rows, cell;

  if (AndroidFunction.getPuzzlePreview() === "true") preview.src = url; else preview.style.display = "none";

  var img = new Image();
  img.onload = function () {
    var g = grids[amount] || [4, 3];
    // A picture taller than wide gets more rows than columns.
    cols = img.naturalWidth >= img.naturalHeight ? g[0] : g[1];
    rows = amount / cols;
    var top = preview.style.display === "none" ? 16 : 120;
    cell = Math.floor(Math.min((window.innerWidth - 16) / cols, (window.innerHeight - top) / rows));
    board.style.width = cols * cell + "px";
    board.style.height = rows * cell + "px";
    // pieces[slot] = { index: the part of the picture it shows, turn: quarter turns }
    for (var i = 0; i < amount; i++) pieces.push({ index: i, turn: rotate ? Math.floor(Math.random() * 4) : 0 });
    do {
      for (var j = pieces.length - 1; j > 0; j--) {
        var k = Math.floor(Math.random() * (j + 1)), t = pieces[j]; pieces[j] = pieces[k]; pieces[k] = t;
      }
    } while (isSolved());
    draw();
  };
  img.src = url;

  function isSolved() {
    for (var i = 0; i < pieces.length; i++) if (pieces[i].index !== i || pieces[i].turn !== 0) return false;
    return true;
  }

  function draw() {
    board.innerHTML = "";
    pieces.forEach(function (p, slot) {
      var d = document.createElement("div");
      d.className = "piece" + (blocks ? "" : " round") + (slot === selected ? " selected" : "");
      d.style.width = d.style.height = cell + "px";
      d.style.left = (slot % cols) * cell + "px";
      d.style.top = Math.floor(slot / cols) * cell + "px";
      d.style.backgroundImage = "url('" + url + "')";
      d.style.backgroundSize = cols * cell + "px " + rows * cell + "px";
      d.style.backgroundPosition = -(p.index % cols) * cell + "px " + -Math.floor(p.index / cols) * cell + "px";
      d.style.transform = "rotate(" + p.turn * 90 + "deg)";
      d.onclick = function () { tap(slot); };
      board.appendChild(d);
    });
  }

  // First tap selects a piece, a tap on another piece swaps the two,
  // a second tap on the same piece turns it when rotation is on.
  function tap(slot) {
    if (solved) return;
    if (selected === null) {
      selected = slot;
    } else if (selected === slot) {
      if (rotate) pieces[slot].turn = (pieces[slot].turn + 1) % 4;
      selected = null;
    } else {
      var t = pieces[slot]; pieces[slot] = pieces[selected]; pieces[selected] = t;
      selected = null;
    }
    draw();
    if (isSolved()) {
      solved = true;
      AndroidFunction.setGamePoints();
    }
  }
</script>
</body>
</html>
