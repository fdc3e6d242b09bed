// Canastra for two players on a plain JSON state, which the Bluetooth page saves and sends whole.
// A card is its rank and suit, "1S" (ace of spades) to "13H" (king of hearts).
var Canastra = (function () {
  var SUITS = 'SHDC', SYMBOLS = {S: '♠', H: '♥', D: '♦', C: '♣'};
  var RANKS = ['', 'A', '2', '3', '4', '5', '6', '7', '8', '9', '10', 'J', 'Q', 'K'];
  function rank(card) { return parseInt(card, 10); }
  function suit(card) { return card.slice(-1); }
  function label(card) { return RANKS[rank(card)] + SYMBOLS[suit(card)]; }
  function order(a, b) { return SUITS.indexOf(suit(a)) - SUITS.indexOf(suit(b)) || rank(a) - rank(b); }
  function isCanastra(cards) { return cards.length >= 7; }

  function deal() {
    var deck = [];
    for (var d = 0; d < 2; d++) for (var s = 0; s < 4; s++) for (var r = 1; r <= 13; r++) deck.push(r + SUITS[s]);
    for (var i = deck.length - 1; i > 0; i--) {
      var j = Math.floor(Math.random() * (i + 1)), card = deck[i];
      deck[i] = deck[j]; deck[j] = card;
    }
    var hands = [deck.splice(0, 11).sort(order), deck.splice(0, 11).sort(order)];
    return {hands: hands, games: [[], []], discard: [deck.pop()], stock: deck, turn: 0, drawn: false, moves: 0, over: false, out: -1};
  }

  // The cards ordered as a sequence, the ace low and else high, or null when they make none.
  function sequence(cards) {
    if (cards.length < 3 || cards.some(function (card) { return suit(card) !== suit(cards[0]); })) return null;
    for (var high = 0; high < 2; high++) {
      var value = function (card) { return rank(card) === 1 && high ? 14 : rank(card); };
      var sorted = cards.slice().sort(function (a, b) { return value(a) - value(b); });
      if (sorted.every(function (card, i) { return !i || value(card) === value(sorted[i - 1]) + 1; })) return sorted;
    }
    return null;
  }

  // Plays one move of player p; returns why it is refused, or null once it is done.
  // Moves: draw, take (the discard pile), lay (hand indexes), add ({seq, cards}), discard (an index).
  function act(g, p, move, arg) {
    if (g.over) return 'A partida terminou';
    if (g.turn !== p) return 'Aguarde a sua vez';
    var hand = g.hands[p];
    if (move === 'draw' || move === 'take') {
      if (g.drawn) return 'Você já comprou nesta vez';
      if (move === 'draw') hand.push(g.stock.pop());
      else if (g.discard.length) hand.push.apply(hand, g.discard.splice(0));
      else return 'O lixo está vazio';
      hand.sort(order); g.drawn = true;
    } else {
      if (!g.drawn) return 'Compre uma carta ou pegue o lixo primeiro';
      var picks = [].concat(move === 'add' ? arg.cards : arg), cards = picks.map(function (i) { return hand[i]; });
      if (!picks.length || cards.indexOf(undefined) >= 0) return 'Selecione as cartas';
      if (move === 'discard' && picks.length !== 1) return 'Selecione uma carta para descartar';
      var target = move === 'add' ? g.games[p][arg.seq] : [], made = move === 'discard' ? [] : target && sequence(target.concat(cards));
      if (!made) return target ? 'Sequência inválida' : 'Escolha uma das suas sequências';
      // Without a canastra you may not empty your hand, nor keep fewer cards than a discard needs.
      var left = hand.length - picks.length;
      if (!g.games[p].some(isCanastra) && !isCanastra(made) && left < (move === 'discard' ? 1 : 2))
        return 'Sem canastra você não pode ficar sem cartas';
      picks.slice().sort(function (a, b) { return b - a; }).forEach(function (i) { hand.splice(i, 1); });
      if (move === 'discard') g.discard.push(cards[0]);
      else if (move === 'add') g.games[p][arg.seq] = made;
      else g.games[p].push(made);
      if (!hand.length) { g.over = true; g.out = p; }
      else if (move === 'discard' && !g.stock.length) g.over = true;
      else if (move === 'discard') { g.turn = 1 - p; g.drawn = false; }
    }
    g.moves++;
    return null;
  }

  // One lay-down or addition of the computer's, if it has any: true when it made one.
  function computerMove(g, p) {
    var hand = g.hands[p], i, j;
    function find(s, r) { return hand.findIndex(function (card) { return suit(card) === s && rank(card) === (r === 14 ? 1 : r); }); }
    for (var s = 0; s < 4; s++) for (var r = 1; r <= 12; r++) {
      var run = [];
      for (var k = r; k <= (r === 1 ? 13 : 14) && (i = find(SUITS[s], k)) >= 0; k++) run.push(i);
      if (run.length >= 3 && !act(g, p, 'lay', run)) return true;
    }
    for (i = 0; i < hand.length; i++) for (j = 0; j < g.games[p].length; j++)
      if (!act(g, p, 'add', {seq: j, cards: [i]})) return true;
    return false;
  }

  // The computer's turn: the stock, its runs, its additions, then a card that fits none.
  function computer(g, p) {
    if (g.over || g.turn !== p) return;
    act(g, p, 'draw');
    while (!g.over && computerMove(g, p)) {}
    var hand = g.hands[p], pick = hand.findIndex(function (card) {
      return !g.games[p].some(function (seq) { return sequence(seq.concat(card)); });
    });
    act(g, p, 'discard', pick < 0 ? hand.length - 1 : pick);
  }

  function score(g, p) {
    var points = g.out === p ? 100 : 0;
    g.games[p].forEach(function (seq) { points += 10 * seq.length + (isCanastra(seq) ? 100 : 0); });
    return points - 10 * g.hands[p].length;
  }

  function result(g, names) {
    var a = score(g, 0), b = score(g, 1);
    return !g.over ? 'Partida em andamento' : a === b ? 'Empate' : 'Vitória de ' + names[a > b ? 0 : 1];
  }

  function summary(g, names) {
    var lines = ['E!Canastra: resumo da partida', ''];
    [0, 1].forEach(function (p) {
      lines.push(names[p] + ': ' + score(g, p) + ' pontos' + (g.out === p ? ' (bateu)' : ''));
      g.games[p].forEach(function (seq) { lines.push('  ' + seq.map(label).join(' ') + (isCanastra(seq) ? ' (canastra)' : '')); });
      lines.push('  Canastras: ' + g.games[p].filter(isCanastra).length + '; cartas na mão: ' + g.hands[p].length, '');
    });
    lines.push(result(g, names));
    return lines.join('\n');
  }

  // Draws the table for player me into root; play(move, arg) gets the move that is tapped.
  function table(root, g, me, names, play, message) {
    var chosen = [], other = 1 - me;
    function add(parent, tag, className, text, click) {
      var node = parent.appendChild(document.createElement(tag));
      node.className = className || ''; node.textContent = text || ''; node.onclick = click || null;
      return node;
    }
    function card(parent, c) { return add(parent, 'span', 'card' + (/[HD]/.test(suit(c)) ? ' red' : ''), label(c)); }
    root.textContent = '';
    add(root, 'p', '', names[me] + ': ' + score(g, me) + ' pontos · ' + names[other] + ': ' + score(g, other) + ' pontos');
    add(root, 'p', '', 'Monte: ' + g.stock.length + ' cartas · ' + names[other] + ': ' + g.hands[other].length + ' cartas na mão');
    var pile = add(root, 'p', '', 'Lixo (' + g.discard.length + '): ');
    if (g.discard.length) card(pile, g.discard[g.discard.length - 1]);
    [other, me].forEach(function (p) {
      add(root, 'h2', '', 'Sequências de ' + names[p]);
      g.games[p].forEach(function (seq, j) {
        var row = add(root, 'div', 'seq' + (isCanastra(seq) ? ' canastra' : ''), '', p === me && function () { play('add', {seq: j, cards: chosen}); });
        seq.forEach(function (c) { card(row, c); });
      });
    });
    add(root, 'h2', '', 'Sua mão');
    var hand = add(root, 'div');
    g.hands[me].forEach(function (c, i) {
      var node = card(hand, c);
      node.onclick = function () {
        var k = chosen.indexOf(i);
        if (k < 0) chosen.push(i); else chosen.splice(k, 1);
        node.classList.toggle('selected');
      };
    });
    var bar = add(root, 'p');
    [['Comprar', 'draw'], ['Pegar lixo', 'take'], ['Baixar', 'lay'], ['Descartar', 'discard']].forEach(function (button) {
      add(bar, 'button', '', button[0], function () { play(button[1], chosen); }).disabled = g.over;
    });
    add(root, 'p', 'note', message || (g.over ? result(g, names) : g.turn !== me ? 'Vez de ' + names[other]
      : g.drawn ? 'Baixe sequências, toque numa sequência sua para juntar cartas, ou descarte' : 'Sua vez: compre ou pegue o lixo'));
  }

  return {deal: deal, sequence: sequence, act: act, computer: computer, score: score, summary: summary, table: table};
})();
if (typeof module !== 'undefined') module.exports = Canastra;
